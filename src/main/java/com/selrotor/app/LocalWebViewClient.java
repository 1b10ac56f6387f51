package com.selrotor.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the WebView on the app's own page; any other address is not loaded in it. */
public class LocalWebViewClient extends WebViewClient {
    private static final String LOCAL_PREFIX = "file:///android_asset/";

    /** The local page needs no other files, no content URIs and no mixed content. */
    static void harden(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // true cancels the navigation; only the app's assets load.
        return !request.getUrl().toString().startsWith(LOCAL_PREFIX);
    }
}
