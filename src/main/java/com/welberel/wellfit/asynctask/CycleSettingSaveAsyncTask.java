/*
 * Saves on a worker thread, then calls the listener, if one is set, on the main thread.
 */
package com.welberel.wellfit.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.DebugUtil;

/**
 * Stores the bike as the preferred bike (insert or update), then its picture under the bike's id.
 */
public class CycleSettingSaveAsyncTask extends AsyncTask<Void, Void, Void> {
	final String TAG = "Welberel/CycleSettingSaveAsyncTask";

	public interface AsyncTaskResultListener {
		void onSaved();
	}

	private Context mContext;
	private Bike mBike;
	private CycleSettingDataHolder mCycleSettingDataHolder;
	private Bitmap mBitmap;
	private AsyncTaskResultListener mListener;

	public CycleSettingSaveAsyncTask(Context context, Bike bike, CycleSettingDataHolder holder, Bitmap bitmap) {
		// The application context is kept so a task that outlives its screen holds no activity.
		mContext = context.getApplicationContext();
		mBike = bike;
		mCycleSettingDataHolder = holder;
		mBitmap = bitmap;
	}

	public void setAsyncTaskResultListener(AsyncTaskResultListener listener) {
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		mCycleSettingDataHolder.setPreferredBike(mBike);
		// With no bitmap or no bike the picture step is skipped, and the listener still gets
		// onSaved.
		if (mBitmap != null && mBike != null) {
			try {
				CycleBitmapHandler.save(mContext, mBike.getId(), mBitmap);
			} catch (Exception e) {
				// A picture failure is only logged; onSaved is still called, so callers cannot
				// tell it apart from success.
				DebugUtil.e(TAG, "Bike picture not saved: " + e.getMessage());
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mListener != null) {
			mListener.onSaved();
		}
	}
}
