/*
 * Maps player.* bridge calls onto the shared MeditationPlayer object. Registration also installs a
 * state listener that forwards every snapshot as a player.state event, so the web side can either
 * pull the current snapshot with the player.state method or wait for pushed events in the same
 * shape.
 */
package com.dratavan.app.bridge.modules

import android.content.Context
import com.dratavan.app.audio.MeditationPlayer
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import org.json.JSONObject

/** Drives the single shared [MeditationPlayer]; `player.state` snapshots are both replies and pushed events. */
class PlayerModule(private val context: Context) : BridgeModule {

    override fun register(bridge: NativeBridge) {
        MeditationPlayer.onState = { snapshot ->
            bridge.emit("player.state", snapshot)
        }

        bridge.register("player.load") { args, reply ->
            val params = args ?: JSONObject()
            val url = params.optString("url")
            val title = params.optString("title")
            if (url.isEmpty() || title.isEmpty()) {
                reply.fail("bad_params", "url and title are required")
                return@register
            }
            MeditationPlayer.load(
                context = context,
                url = url,
                itemId = params.optString("itemId").ifEmpty { null },
                title = title,
                subtitle = params.optionalSubtitle(),
                autoplay = params.optBoolean("autoplay", false),
            )
            // Replies as soon as load returns; later state arrives through the pushed events.
            reply.ok()
        }

        bridge.register("player.play") { _, reply ->
            MeditationPlayer.play(); reply.ok()
        }

        bridge.register("player.pause") { _, reply ->
            MeditationPlayer.pause(); reply.ok()
        }

        bridge.register("player.unload") { _, reply ->
            MeditationPlayer.unload(); reply.ok()
        }

        bridge.register("player.seek") { args, reply ->
            MeditationPlayer.seek(args?.optDouble("position", 0.0) ?: 0.0)
            reply.ok()
        }

        bridge.register("player.state") { _, reply ->
            reply.ok(MeditationPlayer.snapshot())
        }
    }
}
