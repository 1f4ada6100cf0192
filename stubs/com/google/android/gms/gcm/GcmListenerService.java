/* Stand-in for GcmListenerService of Google Play services GCM (play-services-gcm, not served by
 * any registry). The GCM push service itself is not rebuilt: a message is an intent whose extras
 * are the message data, with the sender under "from". */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Base of a service that receives push messages. */
public abstract class GcmListenerService extends Service {

    /**
     * Called on a worker thread for each received message.
     * @param from the sender id
     * @param data the message data
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
