/*
 * Robolectric tests that start the shell activity through Page and drive it as the web page would.
 * page.call sends a bridge message and hands back the JSON reply. Shadows of the activity and its
 * WebView show what the shell did in answer, such as loaded URLs, started intents, back navigation
 * or window flags. start() builds a fresh page before each test, so activity state does not carry
 * over between tests.
 */
package com.dratavan.app

import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import com.dratavan.app.shell.AppConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start, the bridge, app.*, shell.insets, purchase.*, iap.* and navigation (JOBS 1-4, 12-14). */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private lateinit var page: Page
    private val activity get() = page.activity

    @Before
    fun start() {
        page = Page.start()
    }

    /**
     * Throws if the reply is null or has no error object, so a success where an error was expected
     * fails the test.
     */
    private fun error(reply: JSONObject?) = reply!!.getJSONObject("error").getString("code")
    /**
     * Takes the next intent the activity started, or null when none was started since the last
     * read.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun startLoadsThePageInTheShellWithItsMarker() {
        assertEquals(AppConfig.startUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertSame(activity.application, App.instance)
        // setup() has resumed the activity, which refreshes the user agent: the marker stays, once.
        val userAgent = activity.webView.settings.userAgentString
        // The marker sits at the very end of the agent string, after a single space.
        assertTrue(userAgent, userAgent.endsWith(" ${BuildConfig.SHELL_MARKER}"))
        // Equal first and last indices mean the marker appears once, even though resuming set the
        // agent again.
        assertEquals(userAgent.indexOf(BuildConfig.SHELL_MARKER), userAgent.lastIndexOf(BuildConfig.SHELL_MARKER))
        // A longer string shows that the platform's own agent was kept ahead of the marker.
        assertTrue(userAgent.length > BuildConfig.SHELL_MARKER.length + 1)
    }

    @Test
    fun bridgeRepliesOnlyToTheTrustedOriginAndDropsWhatItCannotAddress() {
        val info = page.call("app.info")!!
        assertTrue(info.getBoolean("ok"))
        val result = info.getJSONObject("result")
        assertEquals("android", result.getString("platform"))
        assertEquals("1.0.8", result.getString("appVersion"))
        assertEquals("9", result.getString("build"))
        // The reply goes out through a script that runs only when the page's origin is the web
        // origin.
        assertTrue(page.scripts.last().startsWith("if(location.origin === '${AppConfig.webOrigin}') {"))

        assertEquals("unknown_method", error(page.call("no.such")))

        // Malformed JSON and a message carrying only a method must both go unanswered, so the
        // message count must not change.
        val before = page.messages.size
        page.post("{not json")
        page.post("""{"method":"app.info"}""")
        assertEquals(before, page.messages.size)
    }

    @Test
    fun appMethodsActThroughTheActivity() {
        // An unknown haptic style is rejected as bad_params, while a known one succeeds.
        assertEquals("bad_params", error(page.call("app.haptic", JSONObject().put("style", "nope"))))
        assertTrue(page.call("app.haptic", JSONObject().put("style", "light"))!!.getBoolean("ok"))

        page.call("app.setKeepAwake", JSONObject().put("enabled", true))
        assertTrue(activity.window.decorView.keepScreenOn)

        // The external URL is started as an intent that carries it as its data.
        assertTrue(page.call("app.openExternal", JSONObject().put("url", "https://other.example/page"))!!.getBoolean("ok"))
        assertEquals(Uri.parse("https://other.example/page"), nextStarted()!!.data)
        assertEquals("bad_params", error(page.call("app.openExternal", JSONObject())))

        val settings = page.call("app.openSettings")!!.getJSONObject("result")
        assertTrue(settings.getBoolean("opened"))
        // Settings open on a package: URI naming this app.
        assertEquals("package:${activity.packageName}", nextStarted()!!.dataString)
    }

    @Test
    fun backKeyGoesBackInThePageOnlyWhileThePageSaysItCan() {
        // Back goes back only when both agree: the shadow says the WebView can, and the bridge
        // call says the page can.
        shadowOf(activity.webView).setCanGoBack(true)
        page.call("app.setCanGoBack", JSONObject().put("canGoBack", true))
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // Once the page says it cannot, back finishes the activity and the goBack count stays at
        // one.
        page.call("app.setCanGoBack", JSONObject().put("canGoBack", false))
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun insetsAreTheBottomSystemInsetInCssPixels() {
        // xxhdpi has a density of 3, so a 96 pixel bottom bar inset becomes 96 / 3 = 32 CSS
        // pixels. Before any insets arrive, the bottom is 0.
        assertEquals(0.0, page.call("shell.insets")!!.getJSONObject("result").getDouble("bottom"), 0.0)
        activity.webView.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 96)).build()
        )
        assertEquals(32.0, page.call("shell.insets")!!.getJSONObject("result").getDouble("bottom"), 0.0)
    }

    @Test
    fun purchasesOpenOutsideAndTheStoreIsUnavailable() {
        // prepare gives a null token, purchase.open hands its URL to an outside activity, and
        // in-app buying answers unavailable.
        assertTrue(page.call("purchase.prepare")!!.getJSONObject("result").isNull("token"))
        page.call("purchase.open", JSONObject().put("url", "https://pay.example/checkout"))
        assertEquals(Uri.parse("https://pay.example/checkout"), nextStarted()!!.data)
        assertEquals("unavailable", error(page.call("iap.buy", JSONObject().put("productId", "p1"))))
    }

    @Test
    fun ownOriginAndTelegramStayInTheWebViewAndOtherLinksOpenOutside() {
        val client = activity.webView.webViewClient
        // true means the shell handled the URL itself by opening it outside, while false lets the
        // WebView load it.
        fun navigate(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))

        assertFalse(navigate("https://shell-host.example/meditations"))
        assertFalse(navigate("https://oauth.telegram.org/auth?bot_id=1"))
        assertNull(nextStarted())
        assertTrue(navigate("https://other.example/article"))
        assertEquals(Uri.parse("https://other.example/article"), nextStarted()!!.data)
        // Opening outside leaves the WebView on the start URL.
        assertEquals(AppConfig.startUrl, shadowOf(activity.webView).lastLoadedUrl)
    }
}

/**
 * Minimal request for driving the WebView client: a GET with a user gesture, no redirect and no
 * headers, for the main frame unless mainFrame is false.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
