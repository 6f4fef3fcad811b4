/*
 * Runs saveRidingData off the main thread and hands its id to the listener on the main thread.
 */
package com.welberel.wellfit.asynctask;

import android.os.AsyncTask;

import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.util.DebugUtil;

/**
 * Saves the ride through the service; the listener gets the new HistoryData id, or -1 when the save
 * failed.
 */
public class RidingDataSaveAsyncTask extends AsyncTask<Void, Void, Long> {
	final String TAG = "Welberel/RidingDataSaveAsyncTask";

	public interface AsyncTaskResultListener {
		void onSaved(long superId);
	}

	private WellfitService mWellfitService;
	private Bike mBike;
	private AsyncTaskResultListener mListener;

	public RidingDataSaveAsyncTask(WellfitService service, Bike bike) {
		mWellfitService = service;
		mBike = bike;
	}

	public void setAsyncTaskResultListener(AsyncTaskResultListener listener) {
		mListener = listener;
	}

	@Override
	protected Long doInBackground(Void... params) {
		try {
			return mWellfitService.saveRidingData(mBike);
		} catch (Exception e) {
			DebugUtil.e(TAG, "Save failed: " + e.getMessage());
			// Any exception turns into -1, so listeners must test for -1 before using the id.
			return -1L;
		}
	}

	@Override
	protected void onPostExecute(Long superId) {
		if (mListener != null) {
			// Without a listener the result is dropped.
			mListener.onSaved(superId);
		}
	}
}
