/*
 * Forwards the WebView's page lifecycle to the owning WasWebview: the start and finish of each
 * page load, and errors that hit the page itself.
 */
package com.selvono.xinao.dianfen.js.was.webruntime;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Tells the WasWebview when its page starts, finishes or fails to load. */
public class WasWebviewClient extends WebViewClient {

    private final WasWebview wasWebview;

    public WasWebviewClient(WasWebview wasWebview) {
        this.wasWebview = wasWebview;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The super call runs first, so the base client handles the event before WasWebview is
        // told.
        super.onPageStarted(view, url, favicon);
        wasWebview.notifyPageLoadStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        wasWebview.notifyLoadPageFinish(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures are reported, so a failed image or script inside a page leaves
        // the page's state alone. This request-based callback exists on API 23 and later.
        if (request.isForMainFrame()) {
            wasWebview.notifyPageLoadFailed(request.getUrl().toString(), error.getErrorCode(),
                    String.valueOf(error.getDescription()));
        }
    }
}
