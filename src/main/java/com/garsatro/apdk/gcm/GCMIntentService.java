/*
 * Turns an incoming GCM push message into a system notification that opens ProjectActivity. Only
 * messages from the configured sender are handled. One with an empty message text is reported to
 * the log, Rollbar and analytics, then dropped. For the rest, an integer id taken from the
 * payload's timestamp, or a random one, serves as both the PendingIntent request code and the
 * notification id. The payload's account, app and page ids go into the launch intent's extras, a
 * parent back stack is built, and the notification is posted and counted in analytics.
 */
package com.garsatro.apdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.google.android.gms.gcm.GcmListenerService;
import com.rollbar.android.Rollbar;

import java.util.Random;

// This class is really simple
// Only meant for receiving notifications
public class GCMIntentService extends GcmListenerService {
    private static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Received push notification");
        }

        // Is the Sender ID of this App
        if (from != null && "YOUR_GCM_SENDER_ID".equals(from)) {
            String message = data.getString("message");

            // Notifications without a message are not shown
            if (TextUtils.isEmpty(message)) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Omitting push notification since it doesn't have any message");
                }

                // Rollbar gets the report only when it has been initialised; analytics is always
                // told.
                if (Rollbar.isInit()) {
                    Rollbar.reportMessage("Received push notification without any message");
                }

                AnalyticsTracker.getInstance().trackError("Invalid Push Notification", "No message specified");
                return;
            }

            Random rand = new Random();
            String idStr = data.getString("timestamp");
            // The timestamp is parsed as a double and truncated, so "12345.6" gives id 12345. A
            // missing or unparsable timestamp falls back to a random int.
            int id;
            if (idStr == null) {
                id = rand.nextInt();
            } else {
                try {
                    id = (int) Double.parseDouble(idStr);
                } catch (NumberFormatException e) {
                    id = rand.nextInt();
                }
            }

            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Got push notification: " + id);
            }

            Intent resultIntent = new Intent(this, ProjectActivity.class);
            Bundle bundleNotif = new Bundle();
            String released = data.getString("released");
            // Only the exact string "true" counts, so "TRUE" or a missing value gives false;
            // enableAnalytics below copies the same flag.
            boolean isReleased = released != null && released.equals("true");

            bundleNotif.putString("account", data.getString("accountId"));
            bundleNotif.putString("projectId", data.getString("appId"));
            String pageId = data.getString("apPageId");

            // gotolaunch is set only together with a page id.
            if (pageId != null) {
                bundleNotif.putString("pageId", pageId);
                bundleNotif.putBoolean("gotolaunch", true);
            }

            bundleNotif.putBoolean("isReleased", isReleased);
            bundleNotif.putBoolean("enableAnalytics", isReleased);
            bundleNotif.putBoolean("isfrompush", true);

            // Add bundle
            resultIntent.putExtras(bundleNotif);

            // Build a TaskStackBuilder with the notification
            // Add parent stack
            // Returns a PendingIntent of said Intent
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // addParentStack makes Back from the launched activity return through its declared
            // parent activities instead of leaving the app.
            stackBuilder.addParentStack(ProjectActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // With FLAG_UPDATE_CURRENT, a later push that yields the same id reuses this
            // PendingIntent and replaces its extras. notify with that id also replaces the
            // notification already on screen.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            id,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            // Build the notification to launch the App through on click
            // CATEGORY_MESSAGE means this notification is a message from a sender
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(data.getString("name"))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setLights(Color.GREEN, 300, 100)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // id allow you to update the notification later on.
            notificationManager.notify(id, notification);

            // Register event:
            AnalyticsTracker analytics = AnalyticsTracker.getInstance();
            analytics.trackEvent("Push Notification Received", "Link to Page", "");
        }
    }
}
