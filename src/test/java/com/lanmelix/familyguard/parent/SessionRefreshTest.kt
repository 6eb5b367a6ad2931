/*
 * Checks session renewal against a server whose access tokens last 2 s. An expired token is
 * refreshed and the home screen loads. A refresh the server refuses clears both stored tokens.
 */
package com.lanmelix.familyguard.parent

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lanmelix.familyguard.parent.storage.SessionStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest {
    private val standIn = StandIn(accessTtl = Duration.ofSeconds(2))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallSucceeds() {
        signIn()
        val store = SessionStore(appContext)
        val expired = store.accessToken()
        // 2.5 s outlasts the 2 s lifetime, so the app's first call gets 401 and the app must
        // refresh.
        Thread.sleep(2_500)
        standIn.launch()
        compose.waitForText("Elif")
        assertNotEquals(expired, store.accessToken())
        assertEquals(EMAIL, store.userEmail())
    }

    @Test
    fun refusedRefreshClearsTheSession() {
        // Neither token was issued by this server, so both the first call and the refresh get 401.
        SessionStore(appContext).save("unknown-access", "unknown-refresh", EMAIL)
        standIn.launch()
        compose.waitForText("HTTP 401", substring = true)
        assertNull(SessionStore(appContext).accessToken())
        assertNull(SessionStore(appContext).refreshToken())
    }
}
