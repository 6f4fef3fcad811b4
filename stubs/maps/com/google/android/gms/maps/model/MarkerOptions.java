package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps MarkerOptions: keeps the position it is given.
 */
public final class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
