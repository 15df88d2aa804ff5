/*
 * Builds the shell's WebView and connects it to native code. create applies settings and appends
 * the user-agent suffix. installBridge then exposes PMNativeBridge to the configured origin and,
 * where supported, injects the marker script at document start. Otherwise ShellWebViewClient
 * evaluates fallbackMarkerScript on each page start, and the script's own guards make repeat runs
 * do nothing. refreshUserAgent later replaces the suffix without touching the browser's base
 * string.
 */
package com.dratavan.app.shell

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.dratavan.app.BuildConfig
import com.dratavan.app.R
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.push.PushModule
import org.json.JSONObject

object WebViewFactory {
    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context): WebView = WebView(context).apply {
        setBackgroundColor(context.getColor(R.color.canvas))
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets media start playing without a user tap.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            // refreshUserAgent later locates this appended text by the marker and rewrites
            // everything from the marker onward.
            userAgentString = "$userAgentString ${AppConfig.userAgentSuffix(context)}"
        }
        // The flag is static, so it turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
    }

    fun installBridge(webView: WebView, bridge: NativeBridge) {
        // When message listeners are unsupported, the method returns before either installation,
        // so neither the bridge nor the document-start script exists. Any fallback run of the
        // script then exits at its guard because window.PMNativeBridge is missing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            webView, "PMNativeBridge", setOf(AppConfig.webOrigin)
        ) { _, message, _, isMainFrame, _ ->
            if (isMainFrame) message.data?.let(bridge::postMessage)
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The script itself also checks for the top frame, the exact origin, a present bridge
            // and no earlier marker before doing anything.
            WebViewCompat.addDocumentStartJavaScript(webView, markerScript(), setOf(AppConfig.webOrigin))
        }
    }

    fun refreshUserAgent(webView: WebView, context: Context) {
        val settings = webView.settings
        val current = settings.userAgentString ?: return
        val marker = AppConfig.userAgentMarker
        val markerIndex = current.indexOf(marker)
        // If the marker is absent the string is left alone rather than appended to a second time.
        if (markerIndex < 0) return
        // Everything before the marker is kept. For example, "Base Mk/1" with marker "Mk" at index
        // 5 gives base "Base ", including the space that create inserted, and the new suffix
        // follows it.
        val base = current.substring(0, markerIndex)
        val updated = base + AppConfig.userAgentSuffix(context)
        // The setting is written only when the text actually changed.
        if (updated != current) settings.userAgentString = updated
    }

    private fun markerScript(): String {
        // The JSON object is embedded directly as a JavaScript object literal, giving the page
        // platform, version, origin and feature flags.
        val marker = JSONObject()
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("build", BuildConfig.VERSION_CODE.toString())
            .put("webOrigin", AppConfig.webOrigin)
            .put("nativeChrome", false)
            .put("downloads", true)
            .put("push", PushModule.available)
        // The nested push flag is read back from the top-level value so both copies always agree.
        marker.put(
            "capabilities",
            JSONObject()
                .put("downloads", true)
                .put("push", marker.getBoolean("push"))
                .put("haptics", true)
                .put("keepAwake", true)
                .put("backCoordination", true)
        )
        // Reports the user id from the stored auth token to the bridge whenever that token changes.
        return """
            (() => {
              if (window !== top || !window.PMNativeBridge || location.origin !== '${AppConfig.webOrigin}' || window.__PM_NATIVE__) return;
              window.__PM_NATIVE__ = $marker;
              const key = 'twa_auth_token';
              function sync() {
                let token;
                try { token = localStorage.getItem(key); } catch (_) { return; }
                let owner = null;
                try {
                  const payload = token.split('.')[1].replace(/-/g,'+').replace(/_/g,'/');
                  const id = JSON.parse(atob(payload)).userId;
                  if (id != null) owner = String(id);
                } catch (_) {}
                window.PMNativeBridge.postMessage(JSON.stringify({method:'shell.downloadOwner', owner}));
              }
              for (const name of ['setItem','removeItem','clear']) {
                const original = Storage.prototype[name];
                Storage.prototype[name] = function(...args) {
                  const result = original.apply(this,args);
                  if (this === localStorage && (name === 'clear' || args[0] === key)) sync();
                  return result;
                };
              }
              window.addEventListener('storage', sync);
              sync();
            })();
        """.trimIndent()
    }

    /** Used when the provider lacks DOCUMENT_START_SCRIPT. */
    fun fallbackMarkerScript(): String = markerScript()
    /**
     * ShellWebViewClient calls this on every page start to choose whether to evaluate the fallback
     * script.
     */
    fun supportsDocumentStartScript(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
}
