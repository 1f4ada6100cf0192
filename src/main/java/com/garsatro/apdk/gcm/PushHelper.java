/*
 * Starts GCM token retrieval and, when it finishes, stores the token in a static field and sends
 * it to the server through GarsaTroAPI; a null token is stored and sent unchanged.
 */
package com.garsatro.apdk.gcm;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.interfaces.AsyncTaskCompleteListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;

public class PushHelper {
    private static String mGoogleToken = "";

    public static void registerPush(Application application, GarsaTroProject project) {
        InitializeGCMTask initializeTask = new InitializeGCMTask(application, new AsyncTaskCompleteListener<String>() {
            @Override
            public void onTaskComplete(String result) {
                mGoogleToken = result;
                GarsaTroAPI.getInstance().registerGCMIdWithServer(mGoogleToken);
            }
        });
        initializeTask.execute();
    }
}
