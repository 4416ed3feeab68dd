/*
 * Shows an HTML fragment from the "HTML" intent extra in a WebView and returns the outcome to the
 * calling activity. The "MODE_WEB_VIEW" extra picks the title and decides whether an accepted
 * result also carries query parameters. The WebView's OPWebViewClient is given this activity as
 * its answer, so redirect URLs come back as onAccepted, onDeclined or onExceptioned. Each of these
 * sets RESULT_OK with an OPWebflowResultWrapper under "RESULT_3D_SEC" and finishes.
 */
package com.op.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.op.android.net.OPWebflowResultWrapper;
import com.op.android.utils.OPUtils;

import java.util.HashMap;

public class OPWebflowActivity extends AbstractWebflowAnswer  {

	private static final String TAG = OPWebflowActivity.class.getName();
	WebView mWebView;

	/**
	 * Null when the extra is absent; webAuthMode then treats the activity as not being in web-auth
	 * mode.
	 */
	private String mMode;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout, view id and strings are looked up by name through OPUtils.getResId rather
		// than through generated R constants.
		setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT,
				"dialog_3d_secure"));

		final Intent intent = getIntent();
		String html = intent.getStringExtra("HTML");
		mMode = intent.getStringExtra("MODE_WEB_VIEW");
		if (webAuthMode()) {
			setTitle(localizedString("dialog_web_auth"));
		} else {
			setTitle(localizedString("dialog_3D_secure"));
		}

		// If the "HTML" extra is missing, string concatenation puts the literal text "null" into
		// the body.
		html = "<html><head></head><body>" + html + "</body></html>";
		Log.d("html", html);

		// Passing this activity makes the client's redirect callbacks land in the three on*
		// methods below.
		final OPWebViewClient webClient = new OPWebViewClient(this);
		mWebView = (WebView) findViewById(OPUtils.getResId(this,
				OPUtils.resTypes.ID, "webview"));
		mWebView.setWebViewClient(webClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		mWebView.clearSslPreferences();

	}

	private String localizedString(final String key) {
		return getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, key));
	}

	@Override
	public void onDeclined() {
		Log.d(TAG, "onDeclined");
		final Intent data = new Intent();
		data.putExtra("RESULT_3D_SEC",
				new OPWebflowResultWrapper(OPWebflowResultWrapper.OPWebflowResult.DECLINED));
		// Every outcome uses RESULT_OK, so the caller must read the wrapper extra to tell accept,
		// decline and error apart.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onExceptioned() {
		Log.d(TAG, "onExceptioned");
		final Intent data = new Intent();
		data.putExtra("RESULT_3D_SEC",
				new OPWebflowResultWrapper(OPWebflowResultWrapper.OPWebflowResult.TECHNICAL_ERROR));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onAccepted(final HashMap<String, String> queryParameter) {
		Log.d(TAG, "onAccepted");
		final Intent data = new Intent();
		// Both branches store ACCEPTED. Only web-auth mode also adds the redirect's query
		// parameters under "RESULT_WEB_AUTH".
		if (!webAuthMode()) {
			data.putExtra("RESULT_3D_SEC",
					new OPWebflowResultWrapper(OPWebflowResultWrapper.OPWebflowResult.ACCEPTED));

		} else {
			data.putExtra("RESULT_3D_SEC",
					new OPWebflowResultWrapper(OPWebflowResultWrapper.OPWebflowResult.ACCEPTED));
			data.putExtra("RESULT_WEB_AUTH", queryParameter);

		}

		setResult(RESULT_OK, data);
		finish();
	}

	private boolean webAuthMode() {
		// Case-sensitive exact comparison; a null mode gives false.
		return mMode != null ? mMode.equals("MODE_WEB_AUTH") : false;
	}

}
