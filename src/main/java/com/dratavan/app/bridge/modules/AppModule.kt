/*
 * Registers the app.* handlers that let the page toggle back handling, keep the screen on, play
 * haptics, read fixed build info, and open URLs or the app's settings. Each handler reads its
 * params, acts through the Activity's window or ExternalLinks, and answers once.
 */
package com.dratavan.app.bridge.modules

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants
import com.dratavan.app.BuildConfig
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.shell.ExternalLinks
import org.json.JSONObject

/**
 * App-level methods: back-gesture wiring, screen wake lock, haptics, version
 * info, and external/settings hand-off. Registered as the `app.*` surface with
 * [NativeBridge].
 */
class AppModule(
    private val activity: Activity,
    private val setBack: (Boolean) -> Unit,
) : BridgeModule {
    override fun register(bridge: NativeBridge) {
        // Null params gives false, but params lacking canGoBack makes getBoolean throw, which
        // dispatch turns into a failed reply.
        bridge.register("app.setCanGoBack") { params, reply ->
            setBack(params?.getBoolean("canGoBack") == true)
            reply.ok()
        }
        bridge.register("app.setKeepAwake") { params, reply ->
            activity.window.decorView.keepScreenOn = params?.getBoolean("enabled") == true
            reply.ok()
        }
        bridge.register("app.haptic") { params, reply ->
            val style = params?.optString("style") ?: return@register reply.fail("bad_params")
            // On API 30 and above success and warning/error use CONFIRM and REJECT; on API 29, for
            // example, success plays VIRTUAL_KEY, the same as medium.
            val type = when (style) {
                "selection" -> HapticFeedbackConstants.TEXT_HANDLE_MOVE
                "light" -> HapticFeedbackConstants.CLOCK_TICK
                "success" -> if (Build.VERSION.SDK_INT >= 30)
                    HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
                "warning", "error" -> if (Build.VERSION.SDK_INT >= 30)
                    HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
                "medium" -> HapticFeedbackConstants.VIRTUAL_KEY
                "heavy" -> HapticFeedbackConstants.LONG_PRESS
                else -> return@register reply.fail("bad_params")
            }
            activity.window.decorView.performHapticFeedback(type)
            reply.ok()
        }
        bridge.register("app.info") { _, reply ->
            reply.ok(
                JSONObject()
                    .put("platform", "android")
                    .put("appVersion", BuildConfig.VERSION_NAME)
                    .put("build", BuildConfig.VERSION_CODE.toString())
            )
        }
        bridge.register("app.openExternal") { params, reply ->
            val url = params?.optString("url").orEmpty()
            // A null params or a missing url both become an empty string here and fail.
            if (url.isEmpty()) return@register reply.fail("bad_params", "url is required")
            if (ExternalLinks.open(activity, url)) {
                reply.ok()
            } else {
                reply.fail("failed", "nothing can open $url")
            }
        }
        // This always replies ok; whether the settings screen opened is reported in the opened
        // field rather than as a failure.
        bridge.register("app.openSettings") { _, reply ->
            reply.ok(JSONObject().put("opened", ExternalLinks.openAppSettings(activity)))
        }
    }
}
