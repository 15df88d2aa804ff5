/*
 * Tests the two outside sign-in flows. In each, the bridge call opens a page in another activity,
 * and the result arrives later as a VIEW intent to the OAuth redirect URI, delivered to the
 * running activity. The ru flow answers with a ticket and claim taken from the redirect's query.
 * The Google flow trades a code for an access token at a local endpoint served by Hosts. In both
 * flows, the state put on the opened URL must come back on the redirect, and a sign-in that is
 * replaced or abandoned answers cancelled.
 */
package com.dratavan.app

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.dratavan.app.Hosts.answer
import com.dratavan.app.shell.AppConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

/** auth.ru.signIn and auth.google.signIn: the page opens outside, the redirect comes back (JOBS 10, 11). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val redirect = AppConfig.OAUTH_REDIRECT_URI

    private fun error(reply: JSONObject?) = reply!!.getJSONObject("error")
    /**
     * Reads the URL the shell opened outside, and fails if nothing was started.
     */
    private fun Page.opened(): Uri = shadowOf(activity).nextStartedActivity.data!!
    /**
     * Stands in for the browser coming back, by sending the redirect URI with query to the
     * activity.
     */
    private fun Page.redirect(query: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse("$redirect?$query")))

    @Test
    fun ruSignInAnswersWithTheTicketThatTheRedirectBrings() {
        val page = Page.start()
        // The manifest must route a browsable VIEW of the redirect URI to MainActivity, or the
        // browser could not return to the app.
        val resolved = page.activity.packageManager.resolveActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(MainActivity::class.java.name, resolved!!.activityInfo.name)

        fun signIn(url: String) = page.call("auth.ru.signIn", JSONObject().put("url", url))
        // Signs in and comes back with [query] and the state that the start page was given.
        fun signInAndReturn(query: String) {
            signIn("https://shell-host.example/ru/start")
            page.redirect("state=${page.opened().getQueryParameter("state")}&$query")
        }
        // Only start pages on the shell's own host are accepted.
        assertEquals("bad_params", error(signIn("https://other.example/ru/start")).getString("code"))

        // There is no reply yet while the sign-in waits for its redirect. The opened URL keeps the
        // host and path and gains an app parameter.
        assertNull(signIn("https://shell-host.example/ru/start"))
        val opened = page.opened()
        assertEquals("shell-host.example", opened.host)
        assertEquals("/ru/start", opened.path)
        assertNotNull(opened.getQueryParameter("app"))
        // A second sign-in ends the first as cancelled.
        signInAndReturn("ru_auth=T1&ru_claim=C1")
        // Reply t2 belongs to the first pending sign-in, which the second one ended. Reply t3
        // belongs to the second, answered from ru_auth and ru_claim.
        assertEquals("cancelled", error(page.reply("t2")).getString("code"))
        val ticket = page.reply("t3")!!.getJSONObject("result")
        assertEquals("T1", ticket.getString("ticket"))
        assertEquals("C1", ticket.getString("claim"))

        // A redirect without the sign-in's state brings no ticket.
        signIn("https://shell-host.example/ru/start")
        // The state parameter is missing, so the redirect is refused with a state_mismatch
        // message.
        page.redirect("ru_auth=T9&ru_claim=C9")
        assertEquals("state_mismatch", error(page.lastReply()).getString("message"))
        signInAndReturn("ru_error=cancelled")
        assertEquals("cancelled", error(page.lastReply()).getString("code"))
        // An ru_error other than cancelled is reported with its value in the message, and a ticket
        // without a claim is reported as no_ticket.
        signInAndReturn("ru_error=blocked")
        assertEquals("ru_auth_failed: blocked", error(page.lastReply()).getString("message"))
        signInAndReturn("ru_auth=T2")
        assertEquals("no_ticket", error(page.lastReply()).getString("message"))
        // A browser left without a redirect ends the sign-in when the app comes back.
        signIn("https://shell-host.example/ru/start")
        // Stopping and restarting with no redirect, then draining queued work, acts out the user
        // backing out of the browser.
        page.controller.pause().stop().restart().resume()
        page.drain()
        assertEquals("cancelled", error(page.lastReply()).getString("code"))
    }

    @Test
    fun googleSignInTradesTheCodeAndItsVerifierForAnAccessToken() {
        var form: Uri? = null
        // /token answers with the access token and records the posted form. The form is put behind
        // a dummy URL so that Uri can read it as a query. Every other path answers 404.
        Hosts.serve { exchange ->
            val token = exchange.requestURI.path == "/token"
            if (token) form = Uri.parse("http://form/?" + exchange.requestBody.readBytes().decodeToString())
            exchange.answer(if (token) 200 else 404, """{"access_token":"A1"}""".toByteArray())
        }
        val page = Page.start()
        assertEquals("bad_params", error(page.call("auth.google.signIn")).getString("code"))

        fun signIn(): Uri {
            // clientId is required. With it, the call waits and opens Google's authorize page.
            assertNull(page.call("auth.google.signIn", JSONObject().put("clientId", "cid")))
            return page.opened().also { assertEquals("accounts.google.com", it.host) }
        }
        signIn()
        // A forged state is refused before any code is traded.
        page.redirect("state=forged&code=K1")
        assertEquals("state_mismatch", error(page.lastReply()).getString("message"))

        val authorize = signIn()
        assertEquals("cid", authorize.getQueryParameter("client_id"))
        assertEquals(redirect, authorize.getQueryParameter("redirect_uri"))
        assertEquals("S256", authorize.getQueryParameter("code_challenge_method"))
        page.redirect("state=${authorize.getQueryParameter("state")}&code=K1")
        // The token exchange ends asynchronously, so the test waits until a reply with a result
        // arrives.
        page.await { page.lastReply().has("result") }
        assertEquals("A1", page.lastReply().getJSONObject("result").getString("accessToken"))
        assertEquals("K1", form!!.getQueryParameter("code"))
        // PKCE S256: the unpadded base64url SHA-256 of the verifier sent to /token must equal the
        // challenge sent earlier to authorize.
        val verifier = form!!.getQueryParameter("code_verifier")!!.toByteArray()
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertEquals(authorize.getQueryParameter("code_challenge"), challenge)
    }
}
