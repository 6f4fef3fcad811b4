package com.welberel.wellfit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context and the activity that services and BLE callbacks show their
 * dialogs and strings on.
 */
public class GetInfoApplication extends Application {
	private static Context context;
	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}
}
