/*
 * Reveals the WebView it was built with by setting its alpha to 1 whenever a page finishes
 * loading.
 */
package com.zendelix.showcase.content.verbose.views

import android.webkit.WebView
import android.webkit.WebViewClient

class FadeInWebViewClient(val webView: WebView) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        webView.alpha = 1f
    }

}
