package com.welberel.wellfit.util;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * Map fragment whose view is wrapped in a layout that reports each touch to the listener before the
 * map handles it, so a surrounding ScrollView can be told not to intercept the drag.
 */
public class WorkaroundMapFragment extends MapFragment {

	private OnTouchListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		TouchableWrapper wrapper = new TouchableWrapper(getActivity());
		wrapper.addView(mapView);
		return wrapper;
	}

	public void setListener(OnTouchListener listener) {
		mListener = listener;
	}

	public interface OnTouchListener {
		void onTouch();
	}

	private class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			int action = event.getActionMasked();
			if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && mListener != null) {
				mListener.onTouch();
			}
			return super.dispatchTouchEvent(event);
		}
	}
}
