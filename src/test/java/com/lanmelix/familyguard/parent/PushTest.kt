/*
 * Checks the push path. A login or a new token registers the push token with the server. Messages
 * handed to ParentFcmService are saved by NotificationStore and posted on a channel picked by
 * their type, and tapping one opens MainActivity. The last test checks that the store keeps only
 * the newest hundred, clears, and reads malformed saved data as empty.
 */
package com.lanmelix.familyguard.parent

import android.app.Application
import android.app.NotificationManager
import android.os.Build
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lanmelix.familyguard.parent.fcm.ParentFcmService
import com.lanmelix.familyguard.parent.net.FcmRegisterRequest
import com.lanmelix.familyguard.parent.notifications.NotificationStore
import com.lanmelix.familyguard.parent.notifications.StoredNotification
import com.lanmelix.familyguard.parent.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Built and created through Robolectric so the service's onCreate has run; the tests then call
     * its callbacks directly.
     */
    private fun service() = Robolectric.buildService(ParentFcmService::class.java).create().get()

    @Test
    fun loginRegistersThePushToken() {
        standIn.launch()
        // Matches the node that both shows this text and takes text input, so the input field is
        // filled rather than another node with the same text.
        compose.onNode(hasText("E-posta") and hasSetTextAction()).performTextInput(EMAIL)
        compose.onNodeWithText("Şifre").performTextInput(PASSWORD)
        compose.onNodeWithText("Giriş yap").performClick()
        // Waits up to 10 s for the server to record a registration before the home list is
        // checked.
        compose.waitUntil(10_000) { standIn.api.fcmTokens.isNotEmpty() }
        compose.waitForText("Elif")
        // FirebaseMessaging here keeps one token per process, and its Task calls the listener
        // before returning, so token already holds the value the app registered when the assertion
        // runs.
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        assertEquals(FcmRegisterRequest(token, "ANDROID", Build.MODEL, "0.3.2"), standIn.api.fcmTokens.single())
    }

    @Test
    fun newTokenIsRegistered() {
        signIn()
        service().onNewToken("token-2")
        // onNewToken registers off the UI, so the server's list is polled. single() then also
        // rules out a second registration.
        eventually { standIn.api.fcmTokens.isNotEmpty() }
        assertEquals(FcmRegisterRequest("token-2", "ANDROID", Build.MODEL, "0.3.2"), standIn.api.fcmTokens.single())
    }

    @Test
    fun messagesAreStoredAndShownOnTheChannelTheirTypePicks() {
        val fcm = service()
        // In the first message, the data title and body win over the notification part, whose
        // texts appear in no expectation. The second message takes its texts from the notification
        // part. The empty third falls back to type GENERIC, the app title and an empty body.
        fcm.onMessageReceived(RemoteMessage(mapOf("type" to "PANIC_ALERT", "title" to "Panik", "body" to "Elif yardım istiyor", "childId" to "c-elif"), RemoteMessage.Notification("yok", "yok"), "m-1"))
        fcm.onMessageReceived(RemoteMessage(mapOf("type" to "APP_ADVISOR"), RemoteMessage.Notification("Riskli uygulama", "TikTok kuruldu")))
        fcm.onMessageReceived(RemoteMessage(emptyMap()))

        val stored = NotificationStore(appContext).list()
        // list() gives the newest first, so the last message received comes first here.
        assertEquals(listOf("GENERIC", "APP_ADVISOR", "PANIC_ALERT"), stored.map { it.type })
        assertEquals(listOf("Aile Koruma Veli", "Riskli uygulama", "Panik"), stored.map { it.title })
        assertEquals(listOf("", "TikTok kuruldu", "Elif yardım istiyor"), stored.map { it.body })
        assertEquals("m-1", stored[2].id)
        // The message id becomes the stored id, and title and body are left out of the stored
        // data.
        assertEquals(mapOf("type" to "PANIC_ALERT", "childId" to "c-elif"), stored[2].data)

        val manager = shadowOf(appContext.getSystemService(NotificationManager::class.java))
        assertEquals(3, manager.notificationChannels.size)
        val posted = manager.allNotifications.associateBy { it.extras.getString("android.title") }
        assertEquals("esfg.parent.panic", posted.getValue("Panik").channelId)
        assertEquals("esfg.parent.safety", posted.getValue("Riskli uygulama").channelId)
        assertEquals("esfg.parent.default", posted.getValue("Aile Koruma Veli").channelId)
        val intent = shadowOf(posted.getValue("Panik").contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("PANIC_ALERT", intent.getStringExtra("notif.type"))
    }

    @Test
    fun historyKeepsTheNewestHundredAndClears() {
        // 101 items go in with ids n-1 to n-101. The first added, n-1, is dropped, and the other
        // hundred come back newest first.
        val store = NotificationStore(appContext)
        (1..101).forEach { store.add(StoredNotification("n-$it", "GENERIC", "t", "b", it.toLong(), emptyMap())) }
        val items = store.list()
        assertEquals(100, items.size)
        assertEquals("n-101" to "n-2", items.first().id to items.last().id)
        store.clear()
        assertEquals(emptyList<StoredNotification>(), store.list())

        // commit() writes at once, so list() parses this malformed JSON and must give an empty
        // list rather than throw.
        appContext.getSharedPreferences("esfg_parent_notifications", 0).edit().putString("items", "{not json").commit()
        assertEquals(emptyList<StoredNotification>(), store.list())
    }
}
