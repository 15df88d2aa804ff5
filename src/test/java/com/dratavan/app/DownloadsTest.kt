/*
 * Drives the downloads calls through Page against a local server that returns a one-second WAV.
 * Each download must wait for an owner to be set, must come from the web origin, and is then
 * checked on disk. The single test walks through, in order, a refused start, a finished download,
 * a truncated file, a failing retry and a good retry. It ends with removal, and then an owner
 * change that clears everything. The status the server returns is read from a variable on each
 * request, so the test can flip it between tries.
 */
package com.dratavan.app

import android.media.MediaMetadataRetriever
import com.dratavan.app.Hosts.answer
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** downloads.* for the signed-in owner, with their downloads.state events (JOB 6). */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * audioServer is shared with OfflineTest.
     */
    companion object {
        /** Serves the audio, marking each download's part file as audio for the host's retriever. */
        fun audioServer(folder: File, status: () -> Int = { 200 }) = Hosts.serve { exchange: HttpExchange ->
            folder.listFiles { file -> file.name.endsWith(".part") }?.forEach {
                ShadowMediaMetadataRetriever.addMetadata(it.absolutePath, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
            }
            // Only paths under /audio/ get the chosen status; every other path gets 404.
            exchange.answer(if (exchange.requestURI.path.startsWith("/audio/")) status() else 404, Hosts.wav(), "audio/wav")
        }
    }

    @Test
    fun downloadsAreKeptForTheirOwnerAndCheckedOnArrival() {
        val page = Page.start()
        val folder = File(page.activity.filesDir, "meditations_downloads")
        // Read by the server lambda on every request, so changing it affects the next download.
        var status = 200
        audioServer(folder) { status }
        fun params(id: String, url: String = "https://shell-host.example/audio/$id.wav") =
            JSONObject().put("id", id).put("url", url).put("title", "Morning")
        fun start(id: String) = page.call("downloads.start", params(id))!!
        fun code(reply: JSONObject) = reply.getJSONObject("error").getString("code")
        fun state(id: String) = page.call("downloads.status", JSONObject().put("id", id))!!.getJSONObject("result")
        fun list() = page.call("downloads.list")!!.getJSONObject("result").getJSONArray("items")
        // Polls until the item's status leaves downloading, whether it ended done or error.
        fun settle(id: String) = page.await { state(id).getString("status") != "downloading" }

        // Without an owner, a start is refused.
        assertEquals("unauthorized", code(start("m1")))
        page.post("""{"method":"shell.downloadOwner","owner":"42"}""")
        // A URL off the web origin is rejected even once an owner is set.
        assertEquals("bad_params", code(page.call("downloads.start", params("m1", "https://other.example/m1.wav"))!!))

        assertTrue(start("m1").getBoolean("ok"))
        settle("m1")
        val states = page.events("downloads.state")
        assertEquals("downloading", states.first().getString("status"))
        assertEquals("done", states.last().getString("status"))
        // The WAV is 44 header bytes plus 16000 data bytes, so 16044 bytes are expected in the
        // last event and on disk.
        val size = Hosts.wav().size.toLong()
        assertEquals(size, states.last().getLong("bytes"))
        val file = folder.listFiles()!!.single()
        assertEquals(size, file.length())
        assertEquals("m1", list().getJSONObject(0).getString("id"))

        // A file that lost bytes is not counted; a new try, pending, stands in for the indexed item.
        file.writeBytes(ByteArray(10))
        assertEquals("none", state("m1").getString("status"))
        // With the server answering 404, the retry ends in error, and the list shows that error in
        // place of the earlier item.
        status = 404
        start("m1")
        settle("m1")
        assertEquals("error", state("m1").getString("status"))
        assertEquals("error", list().getJSONObject(0).getString("status"))
        status = 200
        start("m1")
        settle("m1")
        assertEquals("done", state("m1").getString("status"))

        // Removal emits a none state and deletes the file.
        page.call("downloads.remove", JSONObject().put("id", "m1"))
        assertEquals("none", page.events("downloads.state").last().getString("status"))
        assertEquals(0, folder.listFiles()!!.size)

        start("m2")
        settle("m2")
        // A new owner emits none and leaves both the list and the folder empty.
        page.post("""{"method":"shell.downloadOwner","owner":"43"}""")
        assertEquals("none", page.events("downloads.state").last().getString("status"))
        assertEquals(0, list().length())
        assertEquals(0, folder.listFiles()!!.size)
    }
}
