package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UiSettings: takes the switches the app sets (no map here to apply them to).
 */
public final class UiSettings {
	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
