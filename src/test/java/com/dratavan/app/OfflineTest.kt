/*
 * Plays through MainActivity's loading and offline views by calling the WebViewClient's start,
 * error and finish callbacks directly. The UI's TextViews are gathered from the window and driven
 * by their text. After a first failure, the empty library is shown. A meditation is then
 * downloaded and its server stopped, so a second failure lists it and tapping it plays the local
 * file. A retry followed by a clean load removes the offline view.
 */
package com.dratavan.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.TextView
import com.dratavan.app.shell.AppConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The loading and offline views, and the offline library of downloaded meditations (JOB 7). */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * Depth-first over the view tree; Button extends TextView, so button labels are included.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun offlineViewRetriesAndPlaysDownloadedMeditations() {
        val page = Page.start()
        val activity = page.activity
        val web = activity.webView
        val client = web.webViewClient
        fun shown() = activity.window.decorView.texts().map { it.text.toString() }
        // Clicks the first view whose text starts with the given prefix.
        fun tap(text: String) = activity.window.decorView.texts().first { it.text.startsWith(text) }.performClick()
        val failure = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Runs the order WebView uses for a failed load: start, error, then finish; the loading
        // view is checked while it is up.
        fun fail() {
            client.onPageStarted(web, AppConfig.startUrl, null)
            assertTrue(activity.getString(R.string.loading_title) in shown())
            client.onReceivedError(web, request(AppConfig.startUrl), failure)
            client.onPageFinished(web, AppConfig.startUrl)
        }

        fail()
        assertTrue(shown().containsAll(listOf(R.string.offline_title, R.string.offline_body, R.string.offline_retry,
            R.string.offline_library, R.string.offline_empty, R.string.pause).map(activity::getString)))
        assertFalse(activity.getString(R.string.loading_title) in shown())

        // Downloads one meditation, then stops the server so that playback can come only from the
        // local file.
        val server = DownloadsTest.audioServer(File(activity.filesDir, "meditations_downloads"))
        page.post("""{"method":"shell.downloadOwner","owner":"42"}""")
        page.call("downloads.start", JSONObject().put("id", "m1").put("title", "Morning").put("subtitle", "Five minutes")
            .put("url", "https://shell-host.example/audio/m1.wav"))
        page.await { page.events("downloads.state").last().getString("status") == "done" }
        server.stop(0)

        fail()
        assertFalse(activity.getString(R.string.offline_empty) in shown())
        // The row shows title and subtitle on two lines, so the full two-line text is matched.
        tap("Morning\nFive minutes")
        // A duration of 1.0 means the one-second file was prepared.
        page.await { page.events("player.state").any { it.optDouble("duration") == 1.0 } }
        val playing = page.events("player.state").last()
        assertEquals("m1", playing.getString("itemId"))
        assertFalse(playing.has("error"))
        tap(activity.getString(R.string.pause))
        assertNotEquals("playing", page.call("player.state")!!.getJSONObject("result").getString("status"))

        // Retry reloads exactly once; the clean start and finish that follow clear loadFailed and
        // remove the offline view.
        tap(activity.getString(R.string.offline_retry))
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.onPageStarted(web, AppConfig.startUrl, null)
        client.onPageFinished(web, AppConfig.startUrl)
        assertFalse(activity.getString(R.string.offline_title) in shown())
    }
}
