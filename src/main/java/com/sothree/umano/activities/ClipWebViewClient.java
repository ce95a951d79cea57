/*
 * Reacts to page loads in ClipWebViewActivity's web view. When a page finishes, it cross-fades
 * from the activity's loading view to the web view; on an error, it shows the error description as
 * a status toast.
 */
package com.sothree.umano.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sothree.umano.util.ViewFadeUtils;

class ClipWebViewClient extends WebViewClient {
    final ClipWebViewActivity activity;

    ClipWebViewClient(ClipWebViewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ViewFadeUtils.crossFade(activity, activity.webViewLoading, activity.webView);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.showStatus(description);
    }
}
