package com.selvono.xinao.dianfen.js.was.webruntime;

import android.webkit.WebChromeClient;

/** The WasWebview's chrome client: the page's dialogs, progress and title as the system shows them. */
public class WasWebchromeClient extends WebChromeClient {

    public WasWebchromeClient(WasWebview wasWebview) {
    }
}
