/*
 * First step of the OAuth login: the token fetched on a worker thread goes to the listener with
 * its URL, and TwitterPostAsyncTask later exchanges that token and a verifier for an access token.
 */
package com.welberel.wellfit.asynctask;

import android.os.AsyncTask;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.R;
import com.welberel.wellfit.util.DebugUtil;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * Gets an OAuth request token whose callback is R.string.twitter_callback and hands back its
 * authorisation URL; both are null on failure.
 */
public class TwitterLoginAsyncTask extends AsyncTask<Void, Void, RequestToken> {
	final String TAG = "Welberel/TwitterLoginAsyncTask";
	private Twitter mTwitter;
	private AsyncTaskResultListener mListener;

	public interface AsyncTaskResultListener {
		void onDone(String url, RequestToken requestToken);
	}

	public TwitterLoginAsyncTask(Twitter twitter) {
		mTwitter = twitter;
	}

	public void setAsyncTaskResultListener(AsyncTaskResultListener listener) {
		mListener = listener;
	}

	@Override
	protected RequestToken doInBackground(Void... params) {
		try {
			// The callback string comes from the application context because the task is given no
			// context.
			return mTwitter.getOAuthRequestToken(GetInfoApplication.getAppContext().getString(R.string.twitter_callback));
		} catch (Exception e) {
			DebugUtil.e(TAG, "request token failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(RequestToken requestToken) {
		if (mListener != null) {
			// A failed request passes null for both instead of calling getAuthorizationURL on
			// null.
			mListener.onDone(requestToken == null ? null : requestToken.getAuthorizationURL(), requestToken);
		}
	}
}
