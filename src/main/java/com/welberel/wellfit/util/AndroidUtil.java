/*
 * showPushNotify posts a notification through the application context on one shared channel, and
 * the intent behind it carries dialogContent to the activity. showMeterDisconnectDialog shows a
 * plain OK alert on a live activity and does nothing otherwise.
 */
package com.welberel.wellfit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.R;

public class AndroidUtil {
	/**
	 * The channel is created on each call on Android 8 and later; creating an existing id again
	 * keeps that channel.
	 */
	private static final String PUSH_CHANNEL_ID = "WellFitPush";

	public static int getNotificationIcon() {
		return R.drawable.ic_launcher;
	}

	/** Posts a notification; tapping it opens activityClass with the extra "dlg_content_string". */
	public static void showPushNotify(int notifyId, String title, String text, String dialogContent, Class<?> activityClass) {
		// The application context must already be set, because it is dereferenced right away.
		Context context = GetInfoApplication.getAppContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("dlg_content_string", dialogContent);
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// notifyId also serves as the request code, so each id gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extra. FLAG_IMMUTABLE satisfies the mutability flag
		// that newer Android versions require.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
				.setSmallIcon(getNotificationIcon())
				.setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(notifyId, builder.build());
	}

	public static void showMeterDisconnectDialog(Activity activity) {
		// No dialog is shown for a null or finishing activity, because a dialog cannot be shown on
		// an activity that is going away.
		if (activity == null || activity.isFinishing()) return;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.meter_disconnected_during_download)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
