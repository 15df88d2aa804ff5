/*
 * Signs in by the OAuth authorization-code flow with PKCE. signIn makes a random verifier and
 * state, puts the S256 challenge and state into the authorization URL and hands it to
 * OAuthRedirectWaiter. onRedirect checks state, then error, then code, and exchanges the code on a
 * background thread, posting the outcome back on the UI thread. exchange POSTs a form-encoded body
 * to the token endpoint and returns the access_token field.
 */
package com.dratavan.app.auth

import android.app.Activity
import android.net.Uri
import android.util.Base64
import com.dratavan.app.shell.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Вход через Google PKCE-редиректом: внешний браузер → accounts.google.com →
 * редирект на [AppConfig.OAUTH_REDIRECT_URI] → [OAuthRedirectWaiter] ловит
 * возврат, после чего код меняется на access token.
 */
class GoogleSignInController(private val activity: Activity, private val waiter: OAuthRedirectWaiter) {

    fun signIn(clientId: String, reply: (Result<String>) -> Unit) {
        // 64 random bytes encode to 86 unpadded base64url characters, inside the 43–128 length
        // PKCE allows; the 16-byte state gives 22 characters.
        val verifier = randomUrlSafe(64)
        val state = randomUrlSafe(16)
        // The challenge is base64url(SHA-256(verifier)) without padding, as S256 requires; the
        // verifier itself is sent only in the token exchange.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))
        val url = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", AppConfig.OAUTH_REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .build()
        // Verifier and state live only in this closure; a new signIn cancels the pending wait, so
        // the earlier reply gets CancelledException.
        waiter.open(url.toString()) { result ->
            result.onFailure { reply(Result.failure(it)) }
            result.onSuccess { onRedirect(it, clientId, verifier, state, reply) }
        }
    }

    private fun onRedirect(uri: Uri, clientId: String, verifier: String, state: String, reply: (Result<String>) -> Unit) {
        // State is compared before error, so a redirect from another request is reported as a
        // mismatch rather than as a cancellation.
        if (uri.getQueryParameter("state") != state) {
            reply(Result.failure(IllegalStateException("state_mismatch")))
            return
        }
        // Any error value, including a user denial, is reported as cancellation.
        if (uri.getQueryParameter("error") != null) {
            reply(Result.failure(OAuthRedirectWaiter.CancelledException()))
            return
        }
        val code = uri.getQueryParameter("code") ?: run {
            reply(Result.failure(IllegalStateException("no_code")))
            return
        }
        // The network call runs off the main thread; any exception from exchange reaches reply as
        // a failure on the UI thread.
        Thread {
            val outcome = runCatching { exchange(clientId, verifier, code) }
            activity.runOnUiThread { reply(outcome) }
        }.start()
    }

    /**
     * Обмен кода на access token напрямую у Google: PKCE, без client secret.
     */
    private fun exchange(clientId: String, verifier: String, code: String): String {
        // Uri.Builder percent-encodes the form fields; the query is null only when no parameters
        // exist, hence the empty fallback.
        val body = Uri.Builder()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("code", code)
            .appendQueryParameter("code_verifier", verifier)
            .appendQueryParameter("grant_type", "authorization_code")
            .appendQueryParameter("redirect_uri", AppConfig.OAUTH_REDIRECT_URI)
            .build()
            .query ?: ""
        val connection = (URL("https://oauth2.googleapis.com/token").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connectTimeout = 20_000
            readTimeout = 20_000
        }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Any non-2xx status throws with the code and the error body in the message.
        if (connection.responseCode !in 200..299) {
            val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw IllegalStateException("token_exchange_failed: ${connection.responseCode} $errorText")
        }
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        // optString yields an empty string when the field is missing, which becomes
        // no_access_token.
        return JSONObject(text).optString("access_token")
            .takeIf { it.isNotEmpty() } ?: throw IllegalStateException("no_access_token")
    }

    private fun randomUrlSafe(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.let(::base64Url)

    /**
     * URL-safe alphabet, no "=" padding and no line breaks, matching the PKCE encoding.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
