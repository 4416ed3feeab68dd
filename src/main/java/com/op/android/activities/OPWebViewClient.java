package com.op.android.activities;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.op.android.utils.OPUtils;

import java.util.HashMap;

/**
 * @hide
 */
class OPWebViewClient extends WebViewClient {

    private static final String TAG = OPWebViewClient.class.getName();

    /**
     * Set once in the constructor; each matched redirect URL produces exactly one callback on it.
     */
    AbstractWebflowAnswer answer;

    public OPWebViewClient(final AbstractWebflowAnswer answer) {
        this.answer = answer;
    }

    @Override
    public void onLoadResource(final WebView view, final String url) {
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (url.startsWith("paylib://redirect/accept")) {
            // Copied into a HashMap because onAccepted takes that type. A URL with no '?' yields a
            // null query string, and that null is passed to OPUtils.queryStringToMap.
            final HashMap<String, String> params = new HashMap<String, String>(OPUtils.queryStringToMap(queryString(url)));
            answer.onAccepted(params);
            return true;
        } else if (url.startsWith("paylib://redirect/decline")) {
            answer.onDeclined();
            return true;
        } else if (url.startsWith("paylib://redirect/exception")) {
            answer.onExceptioned();
            return true;
        }

        // Every other URL returns false, so the WebView loads it normally.
        return false;
    }

    /**
     * Returns everything after the first '?' (for example "x?y?z" gives "y?z"), or null when there
     * is none; any exception is logged and also yields null.
     */
    private String queryString(final String urlString) {
        String retval = null;
        try {
            final int index = urlString.indexOf("?");
            retval = index >= 0 ? urlString.substring(index + 1) : null;
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        return retval;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
    }

    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
    }

    @Override
    public void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
    }
}
