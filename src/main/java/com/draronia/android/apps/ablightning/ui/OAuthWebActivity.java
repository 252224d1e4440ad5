/*
 * Hosts a web page for an OAuth sign-in and returns the verifier to the caller. The start URL
 * comes from the "url" extra. OAuthWebViewClient checks each page start and each link navigation,
 * and once it finds a verifier it sets RESULT_OK with an "oauth_verifier" extra and finishes. The
 * progress bar is shown while a page loads and hidden when it finishes.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.draronia.android.apps.ablightning.R;

public class OAuthWebActivity extends Activity {
	private static final String TAG = "OAuthWebActivity";
	private static final boolean DEBUG = false;

	ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which is when the platform requires window features to
		// be set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_oauth_web);

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getExtras().getString("url");
		webview.loadUrl(url);
		webview.setWebViewClient(new OAuthWebViewClient(this));
	}

	private class OAuthWebViewClient extends WebViewClient {
		private OAuthWebActivity mActivity;

		public OAuthWebViewClient(OAuthWebActivity activity) {
			this.mActivity = activity;
		}

		private void onGetOAuthVerifier(String verifier) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("oauth_verifier", verifier);
			mActivity.setResult(Activity.RESULT_OK, resultIntent);
			mActivity.finish();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgress.setVisibility(View.VISIBLE);

			// A page whose URL has a non-empty "v" query parameter ends the flow; for example, a
			// URL ending in "?v=abc" returns "abc".
			String oauth_verifier = Uri.parse(url).getQueryParameter("v");
			if (!TextUtils.isEmpty(oauth_verifier)) {
				onGetOAuthVerifier(oauth_verifier);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// A redirect to this custom scheme carries the verifier as "oauth_verifier". It is
			// returned even when missing or empty, unlike the "v" check in onPageStarted.
			if ("weibo4android".equals(uri.getScheme())) {
				String verifier = uri.getQueryParameter("oauth_verifier");
				onGetOAuthVerifier(verifier);
				return true;
			}
			// Every other link loads in this same WebView. Returning true tells the WebView that
			// the navigation has already been handled.
			view.loadUrl(url);
			return true;
		}
	}
}
