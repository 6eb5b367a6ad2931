/*
 * Handles Firebase Cloud Messaging events for the parent app. A new token is sent to the server on
 * a background IO coroutine. Each incoming message takes one path: its fields are read with
 * fallbacks, it is saved to the local notification store, the notification channels are checked
 * and created if missing, and a tray notification is posted on a channel chosen by the message
 * type. Channel creation has to come before posting, because Android 8+ won't show a notification
 * whose channel doesn't exist.
 */
package com.lanmelix.familyguard.parent.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanmelix.familyguard.parent.BuildConfig
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.FcmRegisterRequest
import com.lanmelix.familyguard.parent.net.ParentApiClient
import com.lanmelix.familyguard.parent.notifications.NotificationStore
import com.lanmelix.familyguard.parent.notifications.StoredNotification
import com.lanmelix.familyguard.parent.ui.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Veli uygulaması FCM hizmeti — gelen push mesajlarını [NotificationStore]'a kaydeder
 * ve ilgili yerel kanal altında bildirim panelinde gösterir.
 *
 * Token yenilenmesi sunucuya bildirilir.
 */
class ParentFcmService : FirebaseMessagingService() {

    /**
     * Token registration runs here, so onNewToken returns without waiting on the network.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val ctx = applicationContext
        scope.launch {
            // Any exception from building the client or making the call is discarded, so a failed
            // registration passes silently.
            runCatching {
                val api = ParentApiClient(ctx).auth
                api.registerFcm(
                    FcmRegisterRequest(
                        fcmToken = token,
                        platform = "ANDROID",
                        deviceLabel = Build.MODEL,
                        appVersion = BuildConfig.VERSION_NAME,
                    ),
                )
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Data payload fields win over the notification payload. With no data title and a
        // notification title of "Hi", the title is "Hi". If neither has a title, the app name is
        // used. A missing body becomes an empty string.
        val type = data["type"] ?: "GENERIC"
        val title = data["title"] ?: message.notification?.title ?: applicationContext.getString(R.string.app_name)
        val body = data["body"] ?: message.notification?.body ?: ""

        // The message is stored before rendering, so the record is kept even if posting the tray
        // notification fails.
        NotificationStore(applicationContext).add(
            StoredNotification(
                id = message.messageId ?: UUID.randomUUID().toString(),
                type = type,
                title = title,
                body = body,
                receivedAt = System.currentTimeMillis(),
                data = data.filterKeys { it != "title" && it != "body" },
            ),
        )

        // This runs on every message, but the existence checks in ensureChannels make repeat calls
        // create nothing.
        ensureChannels(applicationContext)
        renderTray(applicationContext, type, title, body)
    }

    private fun renderTray(ctx: Context, type: String, title: String, body: String) {
        // PANIC_ALERT goes to the panic channel, while BYPASS_DETECTED and APP_ADVISOR go to the
        // safety channel. Any other type, including the GENERIC fallback, uses the default
        // channel.
        val channelId = when (type) {
            "PANIC_ALERT" -> CHANNEL_PANIC
            "BYPASS_DETECTED", "APP_ADVISOR" -> CHANNEL_SAFETY
            else -> CHANNEL_DEFAULT
        }
        // The priority takes effect on devices before Android 8. From Android 8 on, the channel's
        // importance governs instead.
        val priority = when (type) {
            "PANIC_ALERT" -> NotificationCompat.PRIORITY_MAX
            "BYPASS_DETECTED", "APP_ADVISOR" -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
        }
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // These flags reuse an existing MainActivity at the top of the task instead of
            // stacking a new one, so the type extra arrives through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notif.type", type)
        }
        // The request code comes from the current time, with the sign bit cleared so it stays
        // non-negative. Tapping different notifications then yields distinct PendingIntents, and
        // FLAG_UPDATE_CURRENT doesn't overwrite the extras of earlier ones.
        val pending = PendingIntent.getActivity(
            ctx,
            (System.currentTimeMillis() and 0x7FFFFFFF).toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(priority)
        // Only the panic and safety types get a category. Panic alerts also use the default sound,
        // vibration and lights.
        when (type) {
            "PANIC_ALERT" -> {
                n.setCategory(NotificationCompat.CATEGORY_ALARM)
                n.setDefaults(NotificationCompat.DEFAULT_ALL)
            }
            "BYPASS_DETECTED", "APP_ADVISOR" -> {
                n.setCategory(NotificationCompat.CATEGORY_REMINDER)
            }
        }
        val notification = n.build()
        // The notification id is time-based too, so new notifications don't replace earlier ones.
        // Any exception from posting is dropped.
        runCatching {
            NotificationManagerCompat.from(ctx)
                .notify((System.currentTimeMillis() and 0x7FFFFFFF).toInt(), notification)
        }
    }

    private fun ensureChannels(ctx: Context) {
        // If the manager is unavailable, no channels are created.
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_DEFAULT) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_DEFAULT, "Aile Koruma — Bildirimler", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        if (mgr.getNotificationChannel(CHANNEL_PANIC) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_PANIC, "Aile Koruma — Acil Durum", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Çocuğun panik butonuna basması durumunda."
                    enableVibration(true)
                    enableLights(true)
                },
            )
        }
        if (mgr.getNotificationChannel(CHANNEL_SAFETY) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_SAFETY, "Aile Koruma — Güvenlik", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Bypass uyarıları ve riskli uygulama bildirimleri."
                    enableLights(true)
                },
            )
        }
    }

    /**
     * These ids are what the system keys channels by. Renaming one creates a new channel and
     * leaves the old one registered.
     */
    private companion object {
        const val CHANNEL_DEFAULT = "esfg.parent.default"
        const val CHANNEL_PANIC = "esfg.parent.panic"
        const val CHANNEL_SAFETY = "esfg.parent.safety"
    }
}
