package com.welberel.wellfit.stubs.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Facebook app (com.facebook.katana) as the Facebook SDK finds it on a phone: the package, its
 * activity for the SDK's platform intent, and its platform provider, which answers the protocol versions given
 * to install(). The real app is signed with Facebook's key; the SDK also accepts any signature on a "generic"
 * (emulator) build for a debuggable app, which install() makes this device and the app under test.
 */
public class FacebookApp extends ContentProvider {
	public static final String PACKAGE = "com.facebook.katana";
	public static final String PLATFORM_ACTIVITY = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static int[] versions = new int[0];

	public static void install(Context context, int... protocolVersions) {
		versions = protocolVersions.clone();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		pm.installPackage(info);
		ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".platform.PlatformActivity");
		pm.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(PLATFORM_ACTIVITY);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(activity, filter);
		ProviderInfo provider = pm.addProviderIfNotPresent(new ComponentName(PACKAGE, FacebookApp.class.getName()));
		provider.authority = PACKAGE + ".provider.PlatformProvider";
		pm.addOrUpdateProvider(provider);
		Robolectric.setupContentProvider(FacebookApp.class, provider.authority);
		ShadowBuild.setBrand("generic");
		context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
		if (uri.getPath().equals("/versions")) {
			for (int version : versions) {
				cursor.addRow(new Object[] {version});
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
