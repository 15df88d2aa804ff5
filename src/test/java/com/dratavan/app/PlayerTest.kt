/*
 * Runs the player calls through Page against a local server that serves a one-second WAV. A load
 * must carry a title, after which the player state events report the item and its one-second
 * duration. The session the player uses is the one PlaybackService holds. Pause, seek and unload
 * are then checked. Last, a network failure is forced, and a later load of the same item prepares
 * it again.
 */
package com.dratavan.app

import com.dratavan.app.Hosts.answer
import com.dratavan.app.audio.MeditationPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** player.*, its state events and the playback service that serves its session (JOB 5). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun playerLoadsPlaysAndUnloadsThroughTheSessionThatTheServiceServes() {
        val server = Hosts.serve { it.answer(200, Hosts.wav(), "audio/wav") }
        val page = Page.start()
        fun state() = page.call("player.state")!!.getJSONObject("result")
        val load = JSONObject().put("url", "https://shell-host.example/audio/m1.wav").put("itemId", "m1").put("autoplay", true)
        // Without a title the load is refused.
        assertEquals("bad_params", page.call("player.load", load)!!.getJSONObject("error").getString("code"))

        assertTrue(page.call("player.load", load.put("title", "Morning"))!!.getBoolean("ok"))
        page.await { page.events("player.state").any { it.optDouble("duration") == 1.0 } }
        val loaded = page.events("player.state").last()
        assertEquals("m1", loaded.getString("itemId"))
        assertEquals("Morning", loaded.getString("title"))
        // The player's session is the single session the service serves.
        assertSame(MeditationPlayer.ensureSession(page.activity), page.service.sessions.single())

        page.call("player.pause")
        assertNotEquals("playing", state().getString("status"))
        assertTrue(page.call("player.seek", JSONObject().put("position", 0.5))!!.getBoolean("ok"))
        assertTrue(page.call("player.unload")!!.getBoolean("ok"))
        // After unload the status is idle.
        assertEquals("idle", state().getString("status"))

        // After a load fails for the network, loading the same meditation again prepares it anew.
        server.stop(0)
        page.call("player.load", load)
        // The player retries a failed load after a delay on the clock.
        page.await { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); state().optString("error") == "network" }
        // A new server sets the port that https requests now reach, so the same load succeeds and
        // is prepared again.
        Hosts.serve { it.answer(200, Hosts.wav(), "audio/wav") }
        page.call("player.load", load)
        page.await { state().optDouble("duration") == 1.0 }
    }
}
