package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps BitmapDescriptor: names the drawable resource of a marker icon.
 */
public final class BitmapDescriptor {
	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
