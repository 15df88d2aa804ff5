/*
 * Answers purchase.prepare with a fixed null token and opens purchase pages outside the app
 * through ExternalLinks.
 */
package com.dratavan.app.bridge.modules

import android.app.Activity
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.shell.ExternalLinks
import org.json.JSONObject

/**
 * Purchase pages: prepare replies with a null token, and open hands the
 * given url to [ExternalLinks].
 */
class PurchaseModule(private val activity: Activity) : BridgeModule {

    override fun register(bridge: NativeBridge) {
        bridge.register("purchase.prepare") { _, reply ->
            reply.ok(JSONObject().put("token", JSONObject.NULL))
        }

        bridge.register("purchase.open") { args, reply ->
            val url = args?.optString("url").orEmpty()
            if (url.isEmpty()) {
                reply.fail("bad_params", "url is required")
            } else if (ExternalLinks.open(activity, url)) {
                reply.ok()
            } else {
                reply.fail("failed", "cannot open $url")
            }
        }
    }
}
