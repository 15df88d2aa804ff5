/*
 * Registers the four iap methods so that each has a handler, and every one of them replies with an
 * unavailable error whatever arguments it is given.
 */
package com.dratavan.app.bridge.modules

import android.app.Activity
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge

/**
 * Stub: this build has no store, so every iap.* method fails with
 * "unavailable".
 */
class IapModule(activity: Activity) : BridgeModule {

    override fun register(bridge: NativeBridge) {
        for (method in listOf("iap.products", "iap.buy", "iap.pending", "iap.finish")) {
            // Arguments are ignored and no store call is made.
            bridge.register(method) { _, reply ->
                reply.fail("unavailable", "no store in this build")
            }
        }
    }
}
