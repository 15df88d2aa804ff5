package com.dratavan.app.bridge

/**
 * A unit of native functionality the bridge exposes to the web app. Each
 * feature owns one module under `bridge/modules/` and registers its methods
 * here, so `NativeBridge` stays a thin router. A module that needs the
 * [android.app.Activity] or [android.webkit.WebView] gets it by constructor
 * injection.
 *
 * A module implements this interface and is registered with
 * [NativeBridge.register].
 */
interface BridgeModule {
    /** Register the method(s) this module handles on [bridge]. */
    fun register(bridge: NativeBridge)
}
