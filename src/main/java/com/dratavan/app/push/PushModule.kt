/*
 * Answers the web bridge's push.status, push.token and push.request calls with a JSON result built
 * from the current notification permission and, when it is granted, an FCM token. respond() is the
 * single reply path: permission() classifies the state, and only a granted state waits on a token
 * fetch raced against a main-thread timer. push.request either answers at once or parks replies
 * until the host calls permissionResult() after the OS dialog. The companion holds the static
 * listener MessagingService calls, the channel setup, and openPayload, which turns a tapped
 * notification's extras into a route confined to the web origin.
 */
package com.dratavan.app.push

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.dratavan.app.App
import com.dratavan.app.R
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.shell.AppConfig
import org.json.JSONObject
import java.net.URI

/// The native side of "push.status" / "push.token" / "push.request" over FCM.
/// Token fetches are given four seconds before the reply goes out without a
/// token; FCM token rotations are emitted as `push.token` events.
class PushModule(
    private val activity: Activity,
    private val transportAvailable: () -> Boolean = { available },
    private val fetchToken: () -> Task<String> = { FirebaseMessaging.getInstance().token },
    private val request: () -> Unit,
) : BridgeModule {
    /// Remembers whether the permission dialog has been shown.
    private val prefs = activity.getSharedPreferences("push", Context.MODE_PRIVATE)

    /// Requests the web is waiting on until the OS dialog answers.
    private val waiting = mutableListOf<NativeBridge.Reply>()

    // Yields one of unavailable, prompt, denied or granted; transport is checked first, so a
    // device without FCM never reports a permission state. Below API 33 there is no runtime
    // permission, and only the app-level switch counts.
    private fun permission(): String {
        if (!transportAvailable()) return "unavailable"
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // No rationale = "never asked" OR "permanently refused" —
            // ActivityCompat doesn't distinguish, so the "asked" flag in prefs
            // tells them apart.
            return if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                )
            ) "prompt"
            else if (prefs.getBoolean("asked", false)) "denied" else "prompt"
        }
        // Otherwise the app-level notification switch decides.
        return if (activity.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) "granted"
        else "denied"
    }

    /// `method` selects which fields the reply carries: `token` gets no
    /// `permission` field, `request` also gets `granted`.
    internal fun respond(method: String, deliver: (JSONObject) -> Unit) {
        // Read once up front; every field below derives from this snapshot.
        val permission = permission()
        val result = JSONObject().put("transport", "fcm").put("appId", activity.packageName)
        if (method != "token") result.put("permission", permission)
        if (method == "request") result.put("granted", permission == "granted")
        // Token replies start with an explicit null token, overwritten only by a successful fetch.
        if (method == "token") result.put("token", JSONObject.NULL)
        // Anything short of granted replies at once, with no token fetch.
        if (permission != "granted") return deliver(result)
        val main = Handler(Looper.getMainLooper())
        // Task listeners added without an executor run on the main thread, like the timer, so
        // whichever runs first delivers and the other does nothing.
        var settled = false
        val give = Runnable { settled = true; deliver(result) }
        main.postDelayed(give, 4_000)
        fetchToken().addOnCompleteListener { task ->
            if (settled) return@addOnCompleteListener
            // Cancels the pending timeout so the reply is delivered exactly once.
            main.removeCallbacks(give)
            // Re-read after the async step: permission can change mid-await.
            if (task.isSuccessful && permission() == "granted") result.put("token", task.result)
            // A failed fetch still answers, keeping the null token for token replies.
            deliver(result)
        }
    }

    override fun register(bridge: NativeBridge) {
        // Replaces any earlier listener, so only the most recently registered bridge receives
        // rotations.
        tokenListener = { token ->
            activity.runOnUiThread {
                // Checked at delivery.
                if (permission() == "granted") {
                    bridge.emit("push.token", JSONObject().put("transport", "fcm").put("appId", activity.packageName).put("token", token))
                }
            }
        }
        bridge.register("push.status") { _, reply -> respond("status", reply::ok) }
        bridge.register("push.token") { _, reply -> respond("token", reply::ok) }

        bridge.register("push.request") { _, reply ->
            // Requests arriving while the dialog is pending wait for its answer;
            // only the first one shows it.
            if (Build.VERSION.SDK_INT < 33 || permission() != "prompt") {
                respond("request", reply::ok)
            } else {
                waiting.add(reply)
                // Only the first parked reply opens the dialog; for example, three quick calls
                // yield one dialog and three replies.
                if (waiting.size == 1) request()
            }
        }
    }

    /// Called once the permission dialog has answered; `asked` records that
    /// the dialog was shown.
    fun permissionResult(asked: Boolean = true) {
        // Set before answering so a later refusal without rationale reads as denied rather than
        // prompt.
        if (asked) prefs.edit().putBoolean("asked", true).apply()
        // respond() re-reads permission, so each parked reply carries the state after the dialog,
        // and granted ones each fetch a token.
        waiting.forEach { respond("request", it::ok) }
        // Emptying the list lets the next prompt-state request open the dialog again.
        waiting.clear()
    }

    companion object {
        /** Set by register(); called by MessagingService on token rotation. */
        @Volatile
        var tokenListener: ((String) -> Unit)? = null

        /// Whether Firebase is set up and Play Services are usable.
        val available: Boolean
            get() = runCatching {
                // Throws when Firebase is not initialized; runCatching turns that, like any other
                // exception, into false.
                FirebaseApp.getInstance()
                GoogleApiAvailabilityLight.getInstance()
                    .isGooglePlayServicesAvailable(App.instance) == ConnectionResult.SUCCESS
            }.getOrDefault(false)

        /**
         * Creating an existing channel id again keeps the user's settings and updates only its
         * label, so calling this on every message changes nothing else.
         */
        fun channels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            mapOf(
                "pm_meditations" to R.string.channel_meditations,
                "pm_mantras" to R.string.channel_mantras,
                "pm_general" to R.string.channel_general,
            ).forEach { (id, label) ->
                manager.createNotificationChannel(
                    NotificationChannel(id, context.getString(label), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }

        /** The intent's push payload as a notification-opened event for the web
         *  router, or null. An unknown type or a targetless push yields null. */
        fun openPayload(intent: Intent): JSONObject? {
            // An App Link is a launch path, not a push route to override.
            if (intent.data != null) return null

            // Unknown types become null, so the when below returns null unless an explicit url
            // extra is present.
            val type = intent.getStringExtra("type")?.takeIf { it in setOf("mantra", "meditation", "mantraSettings") }
            val meditationId = intent.getStringExtra("meditationId")
            val mantraId = intent.getStringExtra("mantraId")
            // The route is resolved against the web's own origin and must stay
            // on it, on one of the allowed paths.
            val requested = intent.getStringExtra("url") ?: when (type) {
                "mantra" -> "/mantras?mantra=${Uri.encode(mantraId ?: "")}"
                "mantraSettings" -> "/oracle?mantraSettings=1"
                "meditation" -> "/meditations?m=${Uri.encode(meditationId ?: "")}"
                else -> return null
            }
            // The trailing slash makes relative paths resolve against the origin's root.
            val origin = URI("${AppConfig.webOrigin}/")
            // normalize() collapses dot segments, e.g. /mantras/../help becomes /help before the
            // path check; a malformed URI yields null.
            val resolved = runCatching { origin.resolve(URI(requested)).normalize() }.getOrNull() ?: return null
            // An absolute url on another host, or a scheme-relative one like //other.host, fails
            // here.
            if (resolved.scheme != origin.scheme || resolved.rawAuthority != origin.rawAuthority) return null
            // Only the exact path is checked; the query and fragment pass through, e.g.
            // /mantras?mantra=7 is kept whole.
            if (resolved.rawPath !in setOf("/", "/oracle", "/meditations", "/mantras", "/settings", "/goals", "/help")) return null
            // JSONObject.put with a null value removes the key, so a missing type or id is simply
            // absent from the event.
            return JSONObject().put("url", resolved.toASCIIString()).put("type", type)
                .put("meditationId", meditationId).put("mantraId", mantraId)
        }
    }
}
