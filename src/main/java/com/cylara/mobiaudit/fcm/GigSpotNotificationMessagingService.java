/*
 * Turns data-only push messages that carry a new-jobs title and body into a local notification,
 * and passes every other message to BaseMessagingService. The handler first checks that the
 * message's profile_id names a profile known to ProfileManager. It then posts on a fixed channel
 * and id, playing a sound only if at least a minute has passed since the time kept in the shared
 * BaseMessagingService.lastNotificationTime. Tapping the notification opens the main activity with
 * a flag and an optional action extra.
 */
package com.cylara.mobiaudit.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.gigspot.R;
import com.google.firebase.messaging.RemoteMessage;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.ProfileManager;

import messaging.BaseMessagingService;

import androidx.core.app.NotificationCompat;

public class GigSpotNotificationMessagingService extends BaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both keys must be present and the message must have no notification payload; a message
        // with a notification part goes to the parent even when it also has these keys.
        if(remoteMessage.getNotification() == null && remoteMessage.getData().containsKey("new_jobs_title") &&
                remoteMessage.getData().containsKey("new_jobs_body")) {
            //a data-only new jobs message is handled here
            handleNewJobsMessage(remoteMessage);
            return;
        }
        //let the parent handle other message types
        super.onMessageReceived(remoteMessage);
    }

    private void handleNewJobsMessage(RemoteMessage remoteMessage){

        final ProfileManager pm = ProfileManager.getInstance();
        // load reads the stored profiles only on its first call in the process, so later messages
        // use the in-memory list.
        pm.load();

        //check if a profile exists that could handle this.. otherwise skip this message
        String profileId = remoteMessage.getData().get("profile_id");
        // Messages for a profile not stored on this device are dropped without any notification.
        if (pm.getProfile(profileId) == null) {
            return;
        }

        String title = remoteMessage.getData().get("new_jobs_title");
        String body = remoteMessage.getData().get("new_jobs_body");
        String action = remoteMessage.getData().get("action");
        // Missing values become empty strings; an empty action later means no action extra is
        // added to the tap intent.
        showNewJobsNotification(title==null?"":title, body==null?"":body,
                action==null?"":action);
    }

    private void showNewJobsNotification(String title, String body, String action) {

        // Every new-jobs notification is posted under this one id, so a newer one replaces the one
        // still shown instead of stacking.
        final int NOTIFICATION_ID = 5323;
        final String NOTIFICATION_CHANNEL_ID = "MA_NEW_JOBS_NOTIFICATIONS";

        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= Build.VERSION_CODES.O) {
            CharSequence name = BaseMessagingService.getLocalizedString("settings_new_jobs_notification_title");
            String description = BaseMessagingService.getLocalizedString("settings_new_jobs_notification_subtitle");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_new_jobs)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        long lCurrentTimestamp = SystemClock.uptimeMillis();
        Long lTimestampToMatch = BaseMessagingService.lastNotificationTime;
        /**
         * Limit the rate a notification comes in - i.e. let's give it
         * one minute resolution.
         */
        if((lTimestampToMatch == null) || (lCurrentTimestamp - lTimestampToMatch >= 1000 * 60)) {
            // Worked example: last notification at 100000 ms uptime and this one at 130000 gives a
            // gap of 30000, under 60000, so it is silent; at 170000 the gap is 70000 and the
            // default sound plays.
            Uri notificationSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            mBuilder.setSound(notificationSoundUri, AudioManager.STREAM_NOTIFICATION);
        } else {
            // From Android O the channel plays its sound unless the notification is silent.
            mBuilder.setSilent(true);
        }
        // The time is stored even for silent notifications, so messages arriving every 30 seconds
        // stay silent after the first.
        BaseMessagingService.lastNotificationTime = lCurrentTimestamp;

        Intent intent = new Intent(this, MobiAuditApplication.MAIN_ACTIVITY);
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRAKEY_BACK_FROM_MAJ_NOTIFICATION", true);
        if(!"".equals(action)) {
            extras.putString("EXTRAKEY_MAJ_NOTIFICATION_ACTION", action);
        }
        intent.putExtras(extras);

        int nRequestCode = 1;
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later require a mutability flag on each PendingIntent;
        // FLAG_UPDATE_CURRENT with the fixed request code makes the newest extras replace those of
        // an earlier pending intent.
        if(sdkVersion >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(this, nRequestCode, intent, pendingIntentFlags);
        mBuilder.setContentIntent(pi);

        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
        return;
    }
}
