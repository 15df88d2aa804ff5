/*
 * Handles the auth.google.signIn bridge call: it checks for a clientId, hands it to the controller
 * and turns the controller's Result into a bridge reply, with the token under accessToken on
 * success and a cancelled or failed error code otherwise.
 */
package com.dratavan.app.bridge.modules

import com.dratavan.app.auth.GoogleSignInController
import com.dratavan.app.auth.OAuthRedirectWaiter
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import org.json.JSONObject

/** Google sign-in through [GoogleSignInController]; replies with the access token. */
class GoogleSignInModule(
    private val controller: GoogleSignInController,
) : BridgeModule {

    override fun register(bridge: NativeBridge) {
        bridge.register("auth.google.signIn") { args, reply ->
            val clientId = args?.optString("clientId").orEmpty()
            // A missing or null clientId becomes an empty string via orEmpty, so both are rejected
            // here before the controller is ever called.
            if (clientId.isEmpty()) {
                reply.fail("bad_params", "clientId is required")
                return@register
            }

            controller.signIn(clientId) { result ->
                result
                    .onSuccess { token ->
                        reply.ok(JSONObject().put("accessToken", token))
                    }
                    .onFailure { error ->
                        when (error) {
                            is OAuthRedirectWaiter.CancelledException -> reply.fail("cancelled")
                            else -> reply.fail("failed", error.message)
                        }
                    }
            }
        }
    }
}
