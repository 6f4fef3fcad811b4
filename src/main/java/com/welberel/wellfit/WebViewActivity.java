/*
 * Loads the URL passed under EXTRA_URL in a WebView and watches its navigation for the Twitter
 * callback address. When a page navigates there, the verifier query parameter is returned to the
 * caller in a RESULT_OK intent and the screen closes.
 */
package com.welberel.wellfit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welberel.wellfit.util.DebugUtil;

public class WebViewActivity extends BaseActivity {
    final String TAG = "Welberel/" + WebViewActivity.class.getSimpleName();

    public static String EXTRA_URL = "extra_url";

    /** Object instance of WebView */
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getString(R.string.twitter_loggin));

        String strUrl = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL the screen logs an error and finishes at once, leaving the default
        // canceled result.
        if (strUrl == null) {
            DebugUtil.e("Twitter", "URL cannot be null");
            finish();
            return;
        }

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new TwitterWebViewClient());
        mWebView.loadUrl(strUrl);
    }

    @Override
    protected void onWellfitServiceConnected() {
        // Do not remove
        // Overrides BaseActivity.onWellfitServiceConnected()
    }

    class TwitterWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Matching is a substring test on the callback string. Returning true stops the
            // WebView from loading the callback; returning false lets it load any other URL
            // itself.
            if (url.contains(getResources().getString(R.string.twitter_callback))) {
                Uri uri = Uri.parse(url);
                String oauth_verifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));

                Intent resultIntent = new Intent();
                // The extra's key is the same resource string as the query parameter name; the
                // value is null when the parameter is absent.
                resultIntent.putExtra(getString(R.string.twitter_oauth_verifier), oauth_verifier);
                setResult(RESULT_OK, resultIntent);
                finish();
                return true;
            }

            return false;
        }
    }
}
