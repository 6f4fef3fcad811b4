/*
 * Records polylines, markers and the camera target so they can be read back, and redraws the
 * fragment's view after each change. Snapshots draw that view, not map tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps GoogleMap (no map tiles here): keeps the polylines, markers and
 * camera target the app gives it; its snapshot is a bitmap of the fragment's view.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapFragment mFragment;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private LatLng mCameraTarget;

	GoogleMap(MapFragment fragment) {
		mFragment = fragment;
	}

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
		invalidate();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		mCameraTarget = update.mTarget;
		invalidate();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * This does nothing here, while the real map turns on its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMapType(int type) {
	}

	/**
	 * Delivered on the main thread after this call, as the real map does.
	 */
	public void snapshot(final SnapshotReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				View view = mFragment.getView();
				int width = (view != null && view.getWidth() > 0) ? view.getWidth() : 1;
				int height = (view != null && view.getHeight() > 0) ? view.getHeight() : 1;
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				if (view != null) {
					view.draw(new Canvas(bitmap));
				}
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	public List<PolylineOptions> getPolylines() {
		return mPolylines;
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}

	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	private void invalidate() {
		View view = mFragment.getView();
		if (view != null) {
			view.postInvalidate();
		}
	}
}
