package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UiSettings: keeps the switches the app sets.
 */
public final class UiSettings {
	private boolean mScrollGesturesEnabled = true;
	private boolean mZoomControlsEnabled = false;

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGesturesEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
