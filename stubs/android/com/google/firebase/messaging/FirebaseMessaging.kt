// Stand-in for Firebase Cloud Messaging, which no reachable registry serves and whose servers
// cannot be reached here: only the members the app uses. The push token is a random one, made once
// for the life of the install's process; messages are handed to the service by whoever builds it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken: String by lazy { "fcm-" + UUID.randomUUID() }

    val token: Task<String> get() = Task(installToken)

    companion object {
        private val shared = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

/** Base of the app's push service: a new token and each received message arrive here. */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

/** One push message: its data, an optional notification part and its id. */
class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val messageId: String? = null,
) {
    class Notification(val title: String?, val body: String?)
}
