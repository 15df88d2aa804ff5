/*
 * Turns each incoming FCM message into a local notification and hands token rotations to whatever
 * listener PushModule currently holds. The message's data map picks the channel and is copied
 * whole into the tap intent's extras, so MainActivity receives the same keys that
 * PushModule.openPayload reads. Channels are created before every post, so a notification never
 * targets a channel that does not exist.
 */
package com.dratavan.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dratavan.app.MainActivity
import com.dratavan.app.R
import java.util.UUID

/** Renders incoming pushes as local notifications. */
class MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Null until PushModule.register() has run; a rotation arriving earlier is dropped, not
        // queued.
        PushModule.tokenListener?.invoke(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushModule.channels(this)
        val data = message.data
        // Example: type "mantraSettings" maps to pm_mantras; a missing or unknown type falls back
        // to pm_general, which channels() also creates.
        val channel = when (data["type"]) {
            "meditation" -> "pm_meditations"
            "mantra", "mantraSettings" -> "pm_mantras"
            else -> "pm_general"
        }

        // data travels as the intent extras; MainActivity turns them into the
        // in-app navigation.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            for ((k, v) in data) putExtra(k, v)
        }
        // The same messageId always hashes to the same id, so a redelivered message replaces its
        // notification instead of stacking; without an id, a random UUID keeps each one distinct.
        val id = (message.messageId ?: UUID.randomUUID().toString()).hashCode()
        // The id doubles as the request code so each notification keeps its own PendingIntent, and
        // UPDATE_CURRENT refreshes the extras when a code repeats.
        val pending = PendingIntent.getActivity(
            this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Prefer the notification block's display fields, then the data
        // fields, then the local fallback.
        val title = message.notification?.title ?: data["title"] ?: getString(R.string.app_name)
        // The body may stay null, and the notification then shows only its title.
        val body = message.notification?.body ?: data["body"]

        val notification = Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification_orb)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        val manager = getSystemService(NotificationManager::class.java)
        // Re-check live permission on every message; stay silent when disabled.
        if (manager.areNotificationsEnabled()) manager.notify(id, notification)
    }
}
