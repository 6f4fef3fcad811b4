/*
 * Second step after TwitterLoginAsyncTask: on a worker thread it may finish the OAuth exchange,
 * then posts the app name as the status; the listener hears the outcome on the main thread.
 */
package com.welberel.wellfit.asynctask;

import android.os.AsyncTask;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.R;
import com.welberel.wellfit.util.DebugUtil;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Exchanges the verifier for an access token when one is given, then posts a status with the photo.
 * The result is "SUCCESS" or the error message; the access token is null when none was obtained.
 */
public class TwitterPostAsyncTask extends AsyncTask<Void, Void, String> {
	final String TAG = "Welberel/TwitterPostAsyncTask";
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private File mPhoto;
	private String mVerifier;
	/**
	 * Written on the worker thread and read in onPostExecute; stays null without a verifier or
	 * when the exchange throws.
	 */
	private AccessToken mAccessToken;
	private AsyncTaskResultListener mListener;

	public interface AsyncTaskResultListener {
		void onDone(String result, AccessToken accessToken);
	}

	public TwitterPostAsyncTask(Twitter twitter, RequestToken requestToken, File photo, String verifier) {
		mTwitter = twitter;
		mRequestToken = requestToken;
		mPhoto = photo;
		mVerifier = verifier;
	}

	public void setAsyncTaskResultListener(AsyncTaskResultListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// Without a verifier no exchange is made and the post relies on whatever authorisation
			// mTwitter already has.
			if (mVerifier != null) {
				mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, mVerifier);
			}
			StatusUpdate statusUpdate = new StatusUpdate(GetInfoApplication.getAppContext().getString(R.string.app_name));
			if (mPhoto != null) {
				statusUpdate.setMedia(mPhoto);
			}
			mTwitter.updateStatus(statusUpdate);
			return "SUCCESS";
		} catch (Exception e) {
			DebugUtil.e(TAG, "post failed: " + e);
			// String.valueOf turns a null message into the text null, so the result is never null.
			return String.valueOf(e.getMessage());
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mListener != null) {
			// An access token gained before a failing post is still handed over with the error
			// text.
			mListener.onDone(result, mAccessToken);
		}
	}
}
