/*
 * Sends URLs the WebView will not load out of the app. Web links go to a Custom Tab and other
 * schemes to whatever activity handles ACTION_VIEW. Every path returns a boolean that says whether
 * an activity was started, and it catches a missing handler rather than letting it throw.
 */
package com.dratavan.app.shell

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent

object ExternalLinks {
    fun open(activity: Activity, url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> openTab(activity, uri)
            // A URL with no scheme, such as a bare relative path, is refused rather than guessed
            // at.
            null -> false
            else -> openSystem(activity, uri)
        }
    }

    private fun openTab(activity: Activity, uri: Uri): Boolean {
        val intent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .build()
        return try {
            intent.launchUrl(activity, uri)
            true
        } catch (_: ActivityNotFoundException) {
            // With no Custom Tabs provider installed, a plain view intent is tried so a browser
            // can still open the link.
            openSystem(activity, uri)
        }
    }

    private fun openSystem(activity: Activity, uri: Uri): Boolean = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    /**
     * Opens this app's system details page, where the user can change a denied permission.
     */
    fun openAppSettings(activity: Activity): Boolean = try {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", activity.packageName, null))
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
