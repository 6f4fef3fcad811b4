package com.welberel.wellfit.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's LocationManager where Robolectric differs from it: the phone refuses the
 * GpsStatus listener only to apps that target above Android 11, Robolectric refuses it on every
 * platform above 11 whatever the app targets. As on the phone, a GpsStatus listener hears the GNSS
 * status that the host simulates (ShadowLocationManager's simulateGnssStatus and the like) as GPS
 * events, and getGpsStatus answers with the last satellite status (none before the first) and the
 * time to first fix, in a new GpsStatus. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class LocationManagerStandIn extends ShadowLocationManager {
	private final Map<GpsStatus.Listener, GnssStatus.Callback> mGpsStatusListeners = new LinkedHashMap<>();
	private GnssStatus mGnssStatus;
	private int mTimeToFirstFix;

	@Implementation
	@Override
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		checkTarget();
		if (mGpsStatusListeners.containsKey(listener)) {
			return true;
		}
		GnssStatus.Callback transport = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				mTimeToFirstFix = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				mGnssStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		mGpsStatusListeners.put(listener, transport);
		return registerGnssStatusCallback(transport, null);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		checkTarget();
		GnssStatus.Callback transport = mGpsStatusListeners.remove(listener);
		if (transport != null) {
			unregisterGnssStatusCallback(transport);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		checkTarget();
		GnssStatus gnssStatus = mGnssStatus;
		return GpsStatus.create(gnssStatus != null ? gnssStatus : new GnssStatus.Builder().build(), mTimeToFirstFix);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(mGpsStatusListeners.keySet());
	}

	private static void checkTarget() {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		}
	}
}
