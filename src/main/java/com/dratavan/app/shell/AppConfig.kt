/*
 * Holds the shell's fixed origin, start URL and user-agent marker. It also holds the checks that
 * decide which URLs count as the app's own origin and which hosts the WebView may open itself.
 */
package com.dratavan.app.shell

import android.content.Context
import android.net.Uri
import com.dratavan.app.BuildConfig
import com.dratavan.app.distribution.Distribution
import java.net.URI

object AppConfig {
    val webOrigin = "https://shell-host.example"
    val startUrl = "https://shell-host.example/oracle?src=shell-app"
    private val origin = URI(webOrigin)
    private val ownHost = Uri.parse(webOrigin).host.orEmpty()
    val TELEGRAM_AUTH_HOSTS: Set<String> = setOf("oauth.telegram.org", "telegram.org")
    val userAgentMarker = BuildConfig.SHELL_MARKER
    val OAUTH_REDIRECT_URI: String = "${BuildConfig.APPLICATION_ID}:/oauth2redirect"

    /**
     * Scheme and host match case-insensitively, and any user info is rejected. An absent port on
     * the configured origin also accepts an explicit 443. Null or unparseable input returns false.
     */
    fun isWebOrigin(url: String?): Boolean {
        val actual = runCatching { URI(url ?: return false) }.getOrNull() ?: return false
        return actual.scheme.equals(origin.scheme, ignoreCase = true) &&
            actual.host.equals(origin.host, ignoreCase = true) &&
            actual.userInfo == null && (actual.port == origin.port || origin.port == -1 && actual.port == 443)
    }

    fun allowsNavigation(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        // The leading dot lets real subdomains through but not a different host that merely ends
        // with the same letters.
        return host == ownHost || host.endsWith(".$ownHost") || host in TELEGRAM_AUTH_HOSTS
    }

    fun userAgentSuffix(context: Context): String = Distribution.userAgentSuffix(context, userAgentMarker)
}
