/*
 * Tests the update check made at start, and the handling of web-origin links. A local server
 * answers with whatever manifest holds and counts version.json requests in checks. startAndCheck
 * uses that count to wait for a fresh check, then picks up any dialog that appeared. The link test
 * starts the activity with a VIEW intent, delivers further intents and reads the WebView's last
 * loaded URL.
 */
package com.dratavan.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.dratavan.app.Hosts.answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.atomic.AtomicInteger

/** The update check from the start, and App Links on the web origin (JOBS 15, 16). */
@RunWith(RobolectricTestRunner::class)
class UpdateAndLinksTest {
    /**
     * Status code and body. The server's thread reads it while the test thread sets it, hence
     * volatile.
     */
    @Volatile private var manifest = 200 to ""
    private val checks = AtomicInteger()

    /**
     * Manifest for versionCode code, with a name one below it: offer(10) gives versionName 1.0.9
     * and a url ending in pm-10.apk.
     */
    private fun offer(code: Int, url: String = "https://updates.example/app/pm-$code.apk") =
        200 to """{"versionCode":$code,"versionName":"1.0.${code - 1}","url":"$url"}"""

    /** Starts the app and waits for its update check; gives the dialog it opened, if any. */
    private fun startAndCheck(): Pair<Page, AlertDialog?> {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val count = checks.get()
        val page = Page.start()
        page.await { checks.get() > count }
        // The count rises as soon as the request arrives, before its answer is handled. The pause
        // and the drain give the dialog time to appear.
        Thread.sleep(300)
        page.drain()
        // A dialog counts as opened by this start only if it differs from the one seen before it.
        return page to ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before }
    }

    @Test
    fun aNewerVersionIsOfferedAndLaterIsRememberedForThatVersion() {
        Hosts.serve { exchange ->
            if (exchange.requestURI.path == "/app/version.json") checks.incrementAndGet()
            exchange.answer(manifest.first, manifest.second.toByteArray())
        }
        manifest = offer(10)
        val (page, dialog) = startAndCheck()
        val shadow = shadowOf(dialog!!)
        assertEquals(page.activity.getString(R.string.update_title), shadow.title)
        assertTrue(shadow.message.contains("1.0.9"))
        assertEquals(page.activity.getString(R.string.update_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Update now opens the manifest's APK url outside.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        page.drain()
        assertEquals(Uri.parse("https://updates.example/app/pm-10.apk"), shadowOf(page.activity).nextStartedActivity.data)

        val (again, later) = startAndCheck()
        // Later on version 10 suppresses the next offer of 10, but the newer 11 is offered again.
        later!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        again.drain()
        assertSame(null, startAndCheck().second)
        manifest = offer(11)
        assertNotSame(null, startAndCheck().second)

        // No dialog may open for: version code 9, which is the build the shell reports; an APK on
        // another host; a url leaving /app/ through .. or its encoded form; a server error; or
        // broken JSON.
        for (answer in listOf(offer(9), offer(12, "https://other.example/app/pm.apk"),
            offer(12, "https://updates.example/app/../pm.apk"), offer(12, "https://updates.example/app/%2e%2e/pm.apk"),
            500 to "", 200 to "{broken")) {
            manifest = answer
            // The body of the answer serves as the failure message, naming the case that opened a
            // dialog.
            assertSame(answer.second, null, startAndCheck().second)
        }
    }

    @Test
    fun linksOnTheWebOriginOpenInTheShell() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shell-host.example/meditations?m=3"))
        // Started from the link, the shell loads that link instead of the start URL, and the
        // manifest routes such links to MainActivity.
        val page = Page.start(link)
        val handler = page.activity.packageManager.resolveActivity(Intent(link).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(MainActivity::class.java.name, handler!!.activityInfo.name)
        val web = shadowOf(page.activity.webView)
        assertEquals("https://shell-host.example/meditations?m=3", web.lastLoadedUrl)
        page.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://shell-host.example/help")))
        assertEquals("https://shell-host.example/help", web.lastLoadedUrl)
        // A link off the web origin is not loaded, so the WebView stays on the last page.
        page.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/help")))
        assertEquals("https://shell-host.example/help", web.lastLoadedUrl)
    }
}
