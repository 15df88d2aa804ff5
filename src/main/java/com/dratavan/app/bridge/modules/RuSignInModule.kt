/*
 * Handles auth.ru.signIn: it accepts only a url on the configured web origin, hands it to the
 * controller and replies with the ticket's id and claim, mapping cancellation and other errors to
 * the cancelled and failed codes.
 */
package com.dratavan.app.bridge.modules

import com.dratavan.app.auth.OAuthRedirectWaiter
import com.dratavan.app.auth.RuSignInController
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.shell.AppConfig
import org.json.JSONObject

/** Sign-in through [RuSignInController]; the url must be on [AppConfig.webOrigin]. */
class RuSignInModule(
    private val controller: RuSignInController,
) : BridgeModule {

    override fun register(bridge: NativeBridge) {
        bridge.register("auth.ru.signIn") { args, reply ->
            val url = args?.optString("url").orEmpty()
            // The trailing slash requires a path after the origin, so the bare origin is refused,
            // as is a host that only extends it, such as the origin followed by .other.example.
            if (url.isEmpty() || !url.startsWith("${AppConfig.webOrigin}/")) {
                reply.fail("bad_params", "url must start with ${AppConfig.webOrigin}")
                return@register
            }

            controller.signIn(url) { result ->
                result
                    .onSuccess { ticket ->
                        reply.ok(
                            JSONObject().put("ticket", ticket.id).put("claim", ticket.claim),
                        )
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
