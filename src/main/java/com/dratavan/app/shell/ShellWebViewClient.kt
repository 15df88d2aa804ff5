/*
 * Connects WebView page events to the host activity. Navigation outside allowed hosts goes to
 * ExternalLinks. Load start, finish, failure and history changes are reported through the
 * constructor callbacks.
 */
package com.dratavan.app.shell

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class ShellWebViewClient(
    private val activity: Activity,
    private val onLoadStarted: (String?) -> Unit,
    private val historyChanged: () -> Unit,
    private val onLoadFailed: () -> Unit,
    private val onLoadFinished: () -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url ?: return false
        // Returning false lets the WebView load the URL itself. True means the link was handed
        // outside, even when ExternalLinks found no handler.
        if (AppConfig.allowsNavigation(uri)) return false
        ExternalLinks.open(activity, uri.toString())
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        onLoadStarted(url)
        super.onPageStarted(view, url, favicon)
        // Without document-start injection, the marker script is evaluated here instead, at each
        // page start.
        if (!WebViewFactory.supportsDocumentStartScript()) {
            view.evaluateJavascript(WebViewFactory.fallbackMarkerScript(), null)
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Finish events whose URL no longer matches the view's current URL are not reported.
        if (url == view.url) onLoadFinished()
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        historyChanged()
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // Only main-frame responses with status 400 or above count as failures, so a failing
        // subresource or a 3xx response is ignored.
        if (request.isForMainFrame && response.statusCode >= 400) onLoadFailed()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        if (request.isForMainFrame) onLoadFailed()
    }
}
