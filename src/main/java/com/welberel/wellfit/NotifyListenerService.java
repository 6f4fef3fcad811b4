/*
 * Watches posted notifications and reacts only to those whose package equals the gmail field. For
 * each match it broadcasts a NOTIFICATION_LISTENER_EMAIL intent carrying a text extra. When a
 * WellfitService instance is held in ActivityInstanceDataHolder, it also posts a toast and calls
 * that service's peekQueue and notifyNewMail. Removed notifications are ignored.
 */
package com.welberel.wellfit;

import android.content.Intent;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.ToastUtil;

public class NotifyListenerService extends NotificationListenerService {

	private String TAG = this.getClass().getSimpleName();
	/**
	 * Extra key under which the broadcast carries its text.
	 */
	public static final String EMAIL_STRING = "notification_event";
	String gmail = "com.google.android.gm";

	/**
	 * Created in onCreate on the service's main thread, so toasts posted through it run on that
	 * thread.
	 */
	static Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		DebugUtil.i(TAG, "**********  onNotificationPosted");
		DebugUtil.i(
				TAG,
				"ID :" + sbn.getId() + " "
						+ sbn.getNotification().tickerText + " "
						+ sbn.getPackageName());

		if (sbn.getPackageName().equals(gmail)) {
			Intent intent = new Intent(
					"com.welberel.action.getnotify.NOTIFICATION_LISTENER_EMAIL");
			intent.putExtra(NotifyListenerService.EMAIL_STRING,
					"onNotificationPosted :" + sbn.getPackageName() + "\n");
			sendBroadcast(intent);
			// Any exception from the toast posting or service calls is printed and swallowed, so
			// the listener keeps running.
			try {
				WellfitService service = ActivityInstanceDataHolder.WellfitService;
				// When no service instance is held, neither the toast nor the service calls
				// happen, but the broadcast has already gone out.
				if (service != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(
									GetInfoApplication.getAppContext(),
									"Gmail Received",
									false, false);
						}
					});
					service.peekQueue();
					service.notifyNewMail(1, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

}
