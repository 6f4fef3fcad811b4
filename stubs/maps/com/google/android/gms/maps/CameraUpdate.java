package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps CameraUpdate: a target (no map here to zoom).
 */
public final class CameraUpdate {
	final LatLng mTarget;

	CameraUpdate(LatLng target) {
		mTarget = target;
	}
}
