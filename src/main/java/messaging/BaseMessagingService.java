/*
 * Receives Firebase messages and, for those with a notification part, posts a system notification
 * whose title and text come from that part and whose tap opens MobiAuditApplication.MAIN_ACTIVITY.
 */
package messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.gigspot.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import localization.LocalizedStrings;

/**
 * Shows push messages that carry a notification payload as system notifications that open the
 * app.
 */
public class BaseMessagingService extends FirebaseMessagingService {
	/**
	 * Uptime of the last notification that a subclass posted, shared by all instances.
	 */
	public static Long lastNotificationTime = null;

	private static final int NOTIFICATION_ID = 5324;
	private static final String NOTIFICATION_CHANNEL_ID = "MA_NOTIFICATIONS";

	public static String getLocalizedString(String key) {
		return LocalizedStrings.getInstance().getString(key);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		if (notification == null) {
			// Messages that have no notification part are ignored here.
			return;
		}
		// Channels exist from Android O on; creating one with an existing id does not add a
		// second, so this can run for every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getLocalizedString("app_name"), NotificationManager.IMPORTANCE_DEFAULT);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
		Intent intent = new Intent(this, MobiAuditApplication.MAIN_ACTIVITY);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.stat_new_jobs)
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getBody())
				.setAutoCancel(true)
				.setContentIntent(pi);
		// A fixed id, so each new notification replaces the one shown before.
		getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, builder.build());
	}
}
