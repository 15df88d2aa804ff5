/*
 * Answers shell.insets with the bottom inset in CSS pixels, read from the injected supplier on
 * every call so the reply reflects the current value.
 */
package com.dratavan.app.bridge.modules

import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import org.json.JSONObject

/**
 * Exposes the native bottom inset, already converted to CSS pixels by
 * [bottomCssPx]; [payload] maps it to the reply object.
 */
class ShellInsetsModule(
    private val bottomCssPx: () -> Double,
) : BridgeModule {

    override fun register(bridge: NativeBridge) {
        bridge.register(METHOD) { _, reply ->
            reply.ok(payload(bottomCssPx()))
        }
    }

    companion object {
        const val METHOD = "shell.insets"

        /**
         * Kept in the companion with METHOD so the name and payload shape are available without an
         * instance.
         */
        fun payload(bottomCssPx: Double): JSONObject =
            JSONObject().put("bottom", bottomCssPx)
    }
}
