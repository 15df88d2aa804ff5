/*
 * Bridges microphone permission checks and voice audio routing to the web side. The permission
 * methods read the platform grant state and prompt through the injected requestPermission
 * callback. setVoiceActive saves the current mode and routing, switches to communication mode and
 * picks an output, then on deactivation puts back only what it changed. The saved fields are the
 * state shared by both halves, and a non-null previousMode marks voice as active, so activation
 * and deactivation must alternate for the restore to be exact.
 */
package com.dratavan.app.bridge.modules

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import org.json.JSONObject

/**
 * Microphone permission + voice routing: status/request report the
 * permission, and setVoiceActive flips audio to communication mode and
 * prefers a headset / Bluetooth SCO device (speaker fallback), restoring
 * everything afterwards.
 */
class MicrophoneModule(
    private val activity: Activity,
    private val requestPermission: (callback: (Boolean) -> Unit) -> Unit,
) : BridgeModule {

    private val audio = activity.getSystemService(AudioManager::class.java)
    /**
     * Non-null exactly while voice is active; setVoiceActive sets it first on activation and
     * clears it last on restore.
     */
    private var previousMode: Int? = null
    private var previousSpeaker = false
    private var previousDevice: AudioDeviceInfo? = null
    /**
     * These record whether this class itself started SCO or chose a device, so deactivation undoes
     * only its own changes and leaves routing it found in place alone.
     */
    private var startedSco = false
    private var selectedDevice = false

    override fun register(bridge: NativeBridge) {
        // Null args deactivate voice, since null == true is false.
        bridge.register("mic.setVoiceActive") { args, reply ->
            setVoiceActive(args?.getBoolean("active") == true)
            reply.ok()
        }
        bridge.register("mic.status") { _, reply ->
            reply.ok(JSONObject().put("permission", status()))
        }
        // Always replies ok; a denial is reported through the permission field, and the reply
        // waits for the callback when a prompt is needed.
        bridge.register("mic.request") { _, reply ->
            if (granted()) {
                reply.ok(JSONObject().put("permission", "granted"))
                return@register
            }
            requestPermission { ok ->
                reply.ok(JSONObject().put("permission", if (ok) "granted" else "denied"))
            }
        }
    }

    private fun granted(): Boolean = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Not granted: undetermined while a rationale should be shown; otherwise
     * denied once the "askedBefore" flag in SharedPreferences is set, else
     * undetermined.
     */
    private fun status(): String = when {
        granted() -> "granted"
        ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.RECORD_AUDIO) -> "undetermined"
        activity.getSharedPreferences("mic", Context.MODE_PRIVATE)
            .getBoolean("askedBefore", false) -> "denied"
        else -> "undetermined"
    }

    fun setVoiceActive(active: Boolean) {
        // Repeated calls are ignored: activating while previousMode is set, or deactivating while
        // it is null, returns at once.
        if (active == (previousMode != null)) return

        if (active) {
            previousMode = audio.mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                previousDevice = audio.communicationDevice
            } else {
                previousSpeaker = audio.isSpeakerphoneOn
            }
            audio.mode = AudioManager.MODE_IN_COMMUNICATION

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audio.availableCommunicationDevices
                // Preference order is the previous communication device if it is a headset, then
                // any headset, then the built-in speaker; if none match, only the mode change
                // applies.
                val target = devices.firstOrNull {
                    previousDevice?.let { prev -> it.id == prev.id } == true && it.isHeadset()
                } ?: devices.firstOrNull { it.isHeadset() }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

                if (target != null) {
                    // When the target is already current no call is made, so selectedDevice stays
                    // false and deactivation will neither clear nor reselect a device.
                    if (target.id != audio.communicationDevice?.id) {
                        selectedDevice = audio.setCommunicationDevice(target)
                    }
                }
            } else {
                val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                // Prefer Bluetooth SCO; otherwise use the speaker unless a
                // wired headset is connected.
                if (!audio.isBluetoothScoOn && audio.isBluetoothScoAvailableOffCall &&
                    outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
                    audio.startBluetoothSco()
                    audio.isBluetoothScoOn = true
                    // startedSco guards the stop at deactivation, so an SCO link that was already
                    // on before activation is not turned off.
                    startedSco = true
                } else if (!audio.isBluetoothScoOn) {
                    // Reached only when SCO is off; an already active SCO link is left untouched
                    // and the speaker setting is not changed.
                    audio.isSpeakerphoneOn =
                        outputs.none { it.isWiredHeadset() }
                }
            }
        } else {
            val mode = previousMode ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The device this class chose is cleared before the saved mode is restored.
                if (selectedDevice) audio.clearCommunicationDevice()
                audio.mode = mode
                // Put the previous communication device back if the restore
                // dropped it.
                if (selectedDevice && previousDevice != null &&
                    previousDevice?.id != audio.communicationDevice?.id) {
                    audio.availableCommunicationDevices
                        .firstOrNull { it.id == previousDevice?.id }
                        ?.let { audio.setCommunicationDevice(it) }
                }
                // Reset so the next activation starts with no stale device or selection flag.
                previousDevice = null
                selectedDevice = false
            } else {
                if (startedSco) {
                    audio.isBluetoothScoOn = false
                    audio.stopBluetoothSco()
                    startedSco = false
                }
                audio.mode = mode
                // previousSpeaker is captured only on this pre-S path, so it is restored only
                // here.
                audio.isSpeakerphoneOn = previousSpeaker
            }
            previousMode = null
        }
    }

    // Wired headsets/headphones and USB audio devices.
    private fun AudioDeviceInfo.isWiredHeadset(): Boolean =
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET

    private fun AudioDeviceInfo.isHeadset(): Boolean =
        isWiredHeadset() ||
            // Bluetooth SCO and BLE headsets count as headsets too.
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET
}
