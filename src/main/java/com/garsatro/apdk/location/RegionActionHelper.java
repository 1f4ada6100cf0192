/*
 * Decides whether a geofence transition should fire its configured action, and if so posts a JSON
 * webhook and shows a local notification. triggerRegionAction passes the transition through
 * shouldTriggerGeofenceAction, which applies a chain of filters: direction, daily time window,
 * weekday, activation date, reset period and shared one-time key. Each filter runs only if the
 * earlier ones passed, so only the first rejection is logged and, in debug builds, shown as a
 * notification. On acceptance the project icon is fetched asynchronously and the notification is
 * built in that callback. The filter chain also has a side effect: with a one-time key it records
 * the trigger time through GeofenceDao for this region and for every other region sharing the key.
 */
package com.garsatro.apdk.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GeofenceDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.HttpMethod;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class RegionActionHelper {
    private static final String TAG = "RegionActionHelper";

    /**
     * lastTriggerTimestamp is in milliseconds, because the reset check adds it to a millisecond
     * period and compares it with Calendar.getTimeInMillis.
     */
    public static void triggerRegionAction(final String ownerAccountId,
                                           final String ownerProjectId,
                                           String regionId,
                                           RegionAction action,
                                           RegionTriggerOptions triggerOptions,
                                           String direction,
                                           long lastTriggerTimestamp) {
        Log.i(TAG, "Geofence transition: ID " + regionId + " direction " + direction);

        //check options. Don't just trigger everything
        final Calendar now = Calendar.getInstance();
        // One Calendar is captured, so every filter judges the same instant.
        boolean shouldTrigger = shouldTriggerGeofenceAction(now, ownerAccountId, ownerProjectId, regionId, triggerOptions, direction,
                lastTriggerTimestamp);

        if (shouldTrigger) {
            // The webhook is sent only when the action has a URL, but the notification below is
            // created whether or not it does.
            if (!TextUtils.isEmpty(action.getUrl())) {
                //Call webhook
                Map<String, Object> webhookData = new HashMap<>();
                webhookData.put("direction", direction);
                webhookData.put("uid", GarsaTroAPI.getInstance().getUserId());
                webhookData.put("deviceId", GarsaTroAPI.getInstance().getDeviceId());
                webhookData.put("region", regionId);
                // The body sent is a JSON object with keys direction, uid, deviceId and region,
                // e.g. {"direction":"enter","region":"r1",...} with the current user and device
                // ids.
                JSONObject object = new JSONObject(webhookData);
                String postData = object.toString();
                APDL.getInstance().downloadUrlWithRequestBody(action.getUrl(), HttpMethod.HTTP_POST, postData, "application/json", null, null, null, null);
            }
            createLocalNotification(ownerAccountId,
                    ownerProjectId,
                    action,
                    direction);
        }
    }

    /**
     * The owner account and project ids are used only to fetch the icon; the notification itself
     * opens the account, project and page named by the action. Nothing is shown until the icon
     * listener's onComplete runs.
     */
    private static void createLocalNotification(final String ownerAccountId,
                                                final String ownerProjectId,
                                                final RegionAction action,
                                                final String direction) {
        GarsaTroAPI.getInstance().getProjectIcon(ownerAccountId,
                ownerProjectId,
                0,
                false,
                new IAssetListener() {
                    // Scoped to this one listener instance, so concurrent icon fetches for
                    // different transitions don't share it.
                    private Bitmap icon;

                    @Override
                    public void onComplete(AssetDownloadDTO assetInfo) {
                        // A failed download still produces a notification, just without a large
                        // icon.
                        if (assetInfo.isError()) {
                            icon = null;
                        } else {
                            icon = BitmapFactory.decodeByteArray(assetInfo.getData(), 0, assetInfo.getData().length);
                        }
                        String text;
                        // With no action text the body falls back to the raw direction, e.g.
                        // "Region enter" or "Region exit".
                        if (TextUtils.isEmpty(action.getText())) {
                            text = "Region " + direction;
                        } else {
                            text = action.getText();
                        }
                        createLocalNotificationWithIcon(action.getAccountId(),
                                action.getProjectId(),
                                action.getPageId(),
                                action.getTitle(),
                                text,
                                icon);
                    }
                });
    }

    /**
     * Builds an intent to ProjectActivity carrying account, projectId and pageId extras. The
     * parent stack is added so that going back from the opened page leads to its declared parent
     * activity rather than closing the app.
     */
    private static void createLocalNotificationWithIcon(final String ownerAccountId,
                                                        final String ownerProjectId,
                                                        final String ownerPageId,
                                                        final String notificationTitle,
                                                        final String notificationText,
                                                        final Bitmap icon) {
        Intent intent = new Intent(Application.getInstance(), ProjectActivity.class);
        intent.putExtra("account", ownerAccountId);
        intent.putExtra("projectId", ownerProjectId);
        intent.putExtra("pageId", ownerPageId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(Application.getInstance());
        stackBuilder.addParentStack(ProjectActivity.class);
        stackBuilder.addNextIntent(intent);
        // The same time-seeded random id serves as the PendingIntent request code and the
        // notification id. With distinct request codes, FLAG_UPDATE_CURRENT does not overwrite the
        // extras of an earlier region notification's intent, and a new notification does not
        // replace an older one.
        int notificationId = new Random(new Date().getTime()).nextInt();
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Application.getInstance())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setLights(Color.GREEN, 300, 100)
                .setContentIntent(pendingIntent);
        // decodeByteArray also returns null for undecodable data, so this covers both a failed
        // download and a bad image.
        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }

        NotificationManager nm = (NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Returns true only when every filter passes; each stage is skipped once shouldTrigger is
     * false. When the one-time key stage runs it writes trigger times, so calling this counts as a
     * trigger and not merely a query.
     */
    public static boolean shouldTriggerGeofenceAction(Calendar now,
                                                      String ownerAccountId,
                                                      String ownerProjectId,
                                                      String regionId,
                                                      RegionTriggerOptions triggerOptions,
                                                      String direction,
                                                      long lastTriggerTimestamp) {
        boolean shouldTrigger = true;

        //if differenet dirrection
        if (!triggerOptions.getDirection().equals("both") && !triggerOptions.getDirection().equals(direction)) {
            shouldTrigger = false;
            String reason = "Direction wanted " + triggerOptions.getDirection() + ".Got " + direction;
            if(APDKConfig.IS_DEBUG) {
                showDebugNotification(regionId, reason);
            }
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Geofence omitted. " + reason);
            }
        }

        //check time of day
        if (shouldTrigger) {
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int min = now.get(Calendar.MINUTE);
            // If either bound is missing, there is no time window and any time of day passes.
            if (TextUtils.isEmpty(triggerOptions.getActiveStartTime()) || TextUtils.isEmpty(triggerOptions.getActiveEndTime())) {
                shouldTrigger = true;
            } else {
                // Any parse failure in this block lands in the catch below with shouldTrigger
                // still true, so a malformed window is ignored instead of blocking the action.
                try {
                    String[] startTimeSplit = triggerOptions.getActiveStartTime().split(":");
                    int startTimeHour = Integer.parseInt(startTimeSplit[0]);
                    int startTimeMin = Integer.parseInt(startTimeSplit[1]);

                    String[] endTimeSplit = triggerOptions.getActiveEndTime().split(":");
                    int endTimeHour = Integer.parseInt(endTimeSplit[0]);
                    int endTimeMin = Integer.parseInt(endTimeSplit[1]);

                    //compute minutes from start of day
                    int startMinsFromDayStart = (startTimeHour * 60) + startTimeMin;
                    int endMinsFromDayStart = (endTimeHour * 60) + endTimeMin;
                    // Example: 08:30 becomes 510. When start <= end the window is one inclusive
                    // range within the day. Otherwise it wraps midnight: for 22:00 (1320) to 06:00
                    // (360), 23:15 (1395) passes through the first half, 05:00 (300) through the
                    // second, and 12:00 (720) fails. Equal bounds allow only that single minute.
                    int nowMinsFromDayStart = (hour * 60) + min;

                    ////check minutes from day start
                    if (startMinsFromDayStart <= endMinsFromDayStart) {
                        //on same day
                        shouldTrigger = nowMinsFromDayStart >= startMinsFromDayStart && nowMinsFromDayStart <= endMinsFromDayStart;
                    } else {
                        //split by day groups
                        shouldTrigger = (nowMinsFromDayStart >= startMinsFromDayStart && nowMinsFromDayStart < (60 * 24)) || (nowMinsFromDayStart >= 0 && nowMinsFromDayStart <= endMinsFromDayStart);
                    }

                    if (!shouldTrigger) {
                        String reason = String.format(Locale.ENGLISH, "From %02d:%02d to %02d:%02d and it's %02d:%02d", startTimeHour, startTimeMin, endTimeHour, endTimeMin, hour, min);
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Geofence omitted. " + reason);
                        }
                        if(APDKConfig.IS_DEBUG) {
                            showDebugNotification(regionId, reason);
                        }
                    }
                } catch (Exception ex) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Not valid active start/end time. Ignoring", ex);
                    }
                }
            }
        }

        //check current day
        if (shouldTrigger) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the same constants
            // RegionTriggerOptions stores. A null set allows every day, but an empty set allows
            // none.
            int todayDow = now.get(Calendar.DAY_OF_WEEK);
            shouldTrigger = triggerOptions.getOnlyOnDays() == null || triggerOptions.getOnlyOnDays().contains(todayDow);

            if (!shouldTrigger) {
                String reason = "Current day.\nIt's " + todayDow;
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Geofence omitted. " + reason);
                }
                if(APDKConfig.IS_DEBUG) {
                    showDebugNotification(regionId, reason);
                }
            }
        }

        //check activateOn date
        if (shouldTrigger) {
            // Transitions before the activation instant are rejected; a null date means there is
            // no activation restriction.
            if (triggerOptions.getActivateOn() != null) {
                long activateOn = triggerOptions.getActivateOn().getTime();
                long nowTime = now.getTime().getTime();
                shouldTrigger = nowTime >= activateOn;

                if (!shouldTrigger) {
                    String reason = "After " + triggerOptions.getActivateOn();
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "Geofence omitted. " + reason);
                    }
                    if(APDKConfig.IS_DEBUG) {
                        showDebugNotification(regionId, reason);
                    }
                }
            }
        }

        //check oneTimeReset
        if (shouldTrigger) {
            if (triggerOptions.getOneTimeReset() > 0) {
                //already triggered
                if (lastTriggerTimestamp + triggerOptions.getOneTimeReset() >= now.getTimeInMillis()) {
                    shouldTrigger = false;

                    String reason = "Time reset";
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "Geofence omitted. " + reason);
                    }
                    if(APDKConfig.IS_DEBUG) {
                        showDebugNotification(regionId, reason);
                    }
                }
            }
        }

        //triggering key
        if (shouldTrigger) {
            // The key groups regions within one account and project. Once any region in the group
            // fires, every member gets this instant as its last trigger time, so each member's
            // reset check above rejects its transitions for its own reset period.
            if (!TextUtils.isEmpty(triggerOptions.getOneTimeKey())) {
                String thisFenceKey = triggerOptions.getOneTimeKey();

                //start marking other regions to avoid in the future
                List<GeofenceData> geofences = GeofenceDao.getGeofences(ownerAccountId, ownerProjectId);
                long nowMS = now.getTimeInMillis();
                for (GeofenceData geofence : geofences) {
                    // The current region is skipped in the loop because it is marked once after
                    // the loop.
                    if (!regionId.equals(geofence.getId())) {
                        if (thisFenceKey.equals(geofence.getTriggerOptions().getOneTimeKey())) {
                            GeofenceDao.updateLastTriggered(ownerAccountId, ownerProjectId, geofence.getId(), nowMS);
                        }
                    }
                }

                //mark this as triggered too
                GeofenceDao.updateLastTriggered(ownerAccountId, ownerProjectId, regionId, nowMS);
            }
        }

        return shouldTrigger;
    }

    /**
     * Used only for rejection reasons. The debug flag is checked again here, so the method does
     * nothing when called outside debug builds.
     */
    private static void showDebugNotification(String regionId, String reason) {
        if(APDKConfig.IS_DEBUG) {
            Notification notification = new Notification.Builder(
                    Application.getInstance()).setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("GEOFENCE OMITTED:" + regionId)
                    .setContentText(reason)
                    .build();
            Date now = new Date();
            NotificationManager nm = (NotificationManager) Application.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is seeded from the current millisecond, so separate rejections usually
            // produce separate notifications instead of replacing each other.
            nm.notify(new Random(now.getTime()).nextInt(), notification);
        }
    }
}
