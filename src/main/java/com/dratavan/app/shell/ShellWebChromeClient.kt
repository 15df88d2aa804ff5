/*
 * Answers WebView permission prompts by considering only audio capture, and only from the
 * configured origin. It checks or requests the Android record permission through the constructor
 * callbacks before granting.
 */
package com.dratavan.app.shell

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/** Allows microphone capture only for the configured web origin. */
class ShellWebChromeClient(
    private val hasAudioPermission: () -> Boolean,
    private val requestAudioPermission: (onResult: (Boolean) -> Unit) -> Unit
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Other resources are dropped, so a camera-plus-microphone request is granted microphone
        // only.
        val audioOnly = request.resources.filter { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
        val sameOrigin = request.origin?.toString()?.trimEnd('/') == AppConfig.webOrigin.trimEnd('/')
        if (audioOnly.isEmpty() || !sameOrigin) {
            request.deny()
            return
        }
        if (hasAudioPermission()) {
            request.grant(audioOnly.toTypedArray())
        } else {
            // The request stays pending until this callback runs, and both outcomes answer it.
            requestAudioPermission { granted ->
                if (granted) request.grant(audioOnly.toTypedArray()) else request.deny()
            }
        }
    }
}
