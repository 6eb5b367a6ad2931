package com.lanmelix.familyguard.parent

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanmelix.familyguard.parent.net.LoginRequest
import com.lanmelix.familyguard.parent.net.ParentApiClient
import com.lanmelix.familyguard.parent.storage.SessionStore
import com.lanmelix.familyguard.parent.ui.MainActivity
import com.lanmelix.familyguard.parent.stub.ApiStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

const val EMAIL = "veli@example.com"
const val PASSWORD = "Parola123"

/**
 * The API stand-in, started fresh from the default seed for each test where the app looks for it,
 * and the MainActivity launched against it, closed at the test's end so that no screen of one test
 * stays for the next.
 */
class StandIn(private val accessTtl: Duration = Duration.ofMinutes(15)) : ExternalResource() {
    lateinit var api: ApiStandIn
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** A fresh stand-in from the seed in place of a stopped one, signed in anew: the server is back. */
    fun restart() {
        before()
        signIn()
    }

    override fun before() {
        api = ApiStandIn(File(System.getProperty("api.seed")), System.getProperty("api.port").toInt(), accessTtl).start()
    }

    override fun after() {
        scenarios.forEach { it.close() }
        api.stop()
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Logs in through the app's own client and stores the session, as the login screen does. */
fun signIn() {
    val data = runBlocking { ParentApiClient(appContext).auth.login(LoginRequest(EMAIL, PASSWORD)) }.data!!
    SessionStore(appContext).save(data.tokens.accessToken, data.tokens.refreshToken, data.user.email)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the stand-in's state meets the condition, for work that runs off the UI. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}
