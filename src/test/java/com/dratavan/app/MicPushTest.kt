/*
 * Exercises microphone and push permissions through MainActivity, plus notifications posted by
 * MessagingService and the URLs they open. Permission dialogs are answered either as the activity
 * result that Robolectric records or by calling onRequestPermissionsResult directly. The
 * microphone test checks that a page request and a WebView capture share one dialog and that a
 * refusal is remembered. The push tests replace the activity's PushModule, count its dialogs, and
 * check how taps and openPayload turn extras into routes on the web origin.
 */
package com.dratavan.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.webkit.PermissionRequest
import com.dratavan.app.push.MessagingService
import com.dratavan.app.push.PushModule
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** mic.*, the page's microphone capture, push.* and notifications with their taps (JOBS 8, 9). */
@RunWith(RobolectricTestRunner::class)
class MicPushTest {
    private val audio = arrayOf(Manifest.permission.RECORD_AUDIO)
    private val notifications = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    private fun JSONObject?.result() = this!!.getJSONObject("result")

    /**
     * A PermissionRequest that records whether grant or deny was called; its origin is the given
     * string and it asks only for audio capture.
     */
    private class Capture(private val from: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun microphoneIsAskedForOnceForPageAndCaptureAndRemembersARefusal() {
        val page = Page.start()
        val activity = page.activity
        fun status() = page.call("mic.status").result().getString("permission")
        // The system's answer to the dialog, delivered as the activity result it is.
        fun answer(result: Int) {
            // Takes the dialog that requestPermissions started and checks that it asks only for
            // RECORD_AUDIO.
            val dialog = shadowOf(activity).nextStartedActivityForResult.intent
            assertArrayEquals(audio, dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            // The grant is recorded in the app before the result arrives, so checkSelfPermission
            // agrees with the answer.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*audio)
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, audio)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
            page.drain()
        }
        assertEquals("undetermined", status())

        // No reply comes until the dialog is answered.
        assertNull(page.call("mic.request"))
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("denied", page.lastReply().result().getString("permission"))
        assertEquals("denied", status())

        // The page's request and the capture wait on one dialog.
        val capture = Capture("https://shell-host.example")
        // The page request and the capture below are both pending when answer is called, and both
        // get that one result.
        assertNull(page.call("mic.request"))
        activity.webView.webChromeClient!!.onPermissionRequest(capture)
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals("granted", page.lastReply().result().getString("permission"))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), capture.granted)

        // A capture from another origin is denied without any dialog.
        val stranger = Capture("https://other.example")
        activity.webView.webChromeClient!!.onPermissionRequest(stranger)
        assertTrue(stranger.denied)

        val manager = activity.getSystemService(AudioManager::class.java)
        page.call("mic.setVoiceActive", JSONObject().put("active", true))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.mode)
        page.call("mic.setVoiceActive", JSONObject().put("active", false))
        assertEquals(AudioManager.MODE_NORMAL, manager.mode)
    }

    @Test
    fun pushRequestsShareOneDialogWhoseAnswerReachesThemAll() {
        val page = Page.start()
        val activity = page.activity
        // The module built in onCreate reports unavailable, and its request answers granted false
        // at once.
        assertEquals("unavailable", page.call("push.status").result().getString("permission"))
        assertFalse(page.call("push.request").result().getBoolean("granted"))

        // Where FCM is served: the transport and the token stand in for it.
        var dialogs = 0
        // The second lambda gives the token "tok" and the last counts dialogs; assigning it to
        // activity.push makes it the module told PUSH_REQUEST answers.
        activity.push = PushModule(activity, { true }, { Tasks.forResult("tok") }) { dialogs++ }
        activity.bridge.register(activity.push)
        assertEquals("prompt", page.call("push.status").result().getString("permission"))
        // All three requests stay pending, yet only one dialog is counted.
        repeat(3) { assertNull(page.call("push.request")) }
        assertEquals(1, dialogs)

        shadowOf(activity.application).grantPermissions(*notifications)
        activity.onRequestPermissionsResult(MainActivity.PUSH_REQUEST, notifications, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Four granted replies: the one from the first push.request plus the three pending ones,
        // whose tokens arrive after the result.
        page.await { page.messages.count { it.has("result") && it.getJSONObject("result").has("granted") } == 4 }
        for (reply in page.messages.takeLast(3)) {
            assertTrue(reply.result().getBoolean("granted"))
            assertEquals("tok", reply.result().getString("token"))
        }
        assertTrue(activity.getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("asked", false))
        // A later denial shows up in status without another request.
        shadowOf(activity.application).denyPermissions(*notifications)
        assertEquals("denied", page.call("push.status").result().getString("permission"))
    }

    @Test
    fun aTappedNotificationOpensItsRoute() {
        val page = Page.start()
        val message = RemoteMessage.Builder("shell@fcm.googleapis.com")
            .addData("type", "meditation").addData("meditationId", "7").addData("title", "Evening").build()
        // The service is built directly and handed the message, as the messaging system would.
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(message)
        val posted = shadowOf(page.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("pm_meditations", posted.channelId)
        assertEquals("Evening", posted.extras.getString(Notification.EXTRA_TITLE))

        // The tap's intent is taken from the notification's PendingIntent.
        val tap = shadowOf(posted.contentIntent).savedIntent
        page.deliver(tap)
        val url = "https://shell-host.example/meditations?m=7"
        assertEquals(url, page.events("push.opened").single().getString("url"))
        // Delivered to a running activity, the tap emits push.opened; the same intent at a fresh
        // start loads the URL instead.
        assertEquals(url, shadowOf(Page.start(tap).activity.webView).lastLoadedUrl)
    }

    @Test
    fun openPayloadKeepsRoutesOnTheOriginsOwnPages() {
        fun route(vararg extras: Pair<String, String>) =
            PushModule.openPayload(Intent().apply { extras.forEach { putExtra(it.first, it.second) } })?.getString("url")
        // Ids are percent-encoded into the query, so "a b" becomes a%20b.
        assertEquals("https://shell-host.example/mantras?mantra=a%20b", route("type" to "mantra", "mantraId" to "a b"))
        // Paths are normalised, so /mantras/../help resolves to /help.
        assertEquals("https://shell-host.example/help", route("url" to "/mantras/../help"))
        // Other hosts, protocol-relative URLs, /admin and unknown types all give null.
        assertNull(route("url" to "https://other.example/help"))
        assertNull(route("url" to "//other.example/help"))
        assertNull(route("url" to "/admin"))
        assertNull(route("type" to "unknown"))
        // A VIEW intent with data yields no payload even with a url extra, so App Links are not
        // read as taps.
        assertNull(PushModule.openPayload(Intent(Intent.ACTION_VIEW, Uri.parse("https://shell-host.example/help")).putExtra("url", "/help")))
    }
}
