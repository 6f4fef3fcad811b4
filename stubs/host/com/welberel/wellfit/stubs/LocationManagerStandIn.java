package com.welberel.wellfit.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the phone's LocationManager where Robolectric differs from it: the phone refuses the
 * GpsStatus listener only to apps that target above Android 11, Robolectric refuses it on every
 * platform above 11 whatever the app targets. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class LocationManagerStandIn extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> mGpsStatusListeners = new LinkedHashSet<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		checkTarget();
		mGpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		checkTarget();
		mGpsStatusListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(mGpsStatusListeners);
	}

	private static void checkTarget() {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		}
	}
}
