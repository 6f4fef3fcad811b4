package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps MapFragment (a framework Fragment; no map tiles here): shows a
 * plain view and hands its one GoogleMap to every getMapAsync caller on the main thread.
 */
public class MapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
		return view;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
