package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps BitmapDescriptor: a marker icon (no map here to draw it on).
 */
public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
