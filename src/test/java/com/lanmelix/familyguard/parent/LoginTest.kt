/*
 * Tests the login screen in its two modes, password and access code, from a fresh start with no
 * stored session. They check which field combinations enable the button. They also check what a
 * successful login stores in SessionStore and what the access-code login sends to the API in
 * standIn.api.redeemedDevices.
 */
package com.lanmelix.familyguard.parent

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanmelix.familyguard.parent.storage.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Getters re-run the matcher on every use, so each access finds the node in its current state.
     */
    private val email get() = compose.onNode(hasText("E-posta") and hasSetTextAction())
    /**
     * The access code field only exists after switching to code mode by clicking "Erişim kodu".
     */
    private val code get() = compose.onNode(hasText("Erişim kodu") and hasSetTextAction())
    private val submit get() = compose.onNodeWithText("Giriş yap")

    @Before
    fun launch() {
        // No signIn() here, so onCreate finds no access token and the app opens on Login.
        standIn.launch()
    }

    @Test
    fun passwordLoginStoresTokensAndOpensHome() {
        email.performTextInput(EMAIL)
        compose.onNodeWithText("Şifre").performTextInput(PASSWORD)
        submit.performClick()
        compose.waitForText("Elif")
        compose.onNodeWithText("Can").assertExists()
        val store = SessionStore(appContext)
        assertNotNull(store.accessToken())
        assertNotNull(store.refreshToken())
        assertEquals(EMAIL, store.userEmail())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        email.performTextInput(EMAIL)
        compose.onNodeWithText("Şifre").performTextInput("yanlis")
        submit.performClick()
        compose.waitForText("Hata: E-posta veya şifre hatalı")
        assertNull(SessionStore(appContext).accessToken())
    }

    @Test
    fun accessCodeLoginRecordsTheDevice() {
        compose.onNodeWithText("Erişim kodu").performClick()
        email.performTextInput(EMAIL)
        code.performTextInput("AK7M2Q9X")
        submit.performClick()
        compose.waitForText("Elif")
        val redeemed = standIn.api.redeemedDevices.single()
        assertEquals("AK7M2Q9X", redeemed.code)
        assertEquals(true, redeemed.deviceFingerprint.endsWith(":" + android.os.Build.MODEL))
        assertEquals(android.os.Build.MODEL, redeemed.deviceLabel)
    }

    @Test
    fun loginButtonNeedsEmailAndPasswordOrSixCharacterCode() {
        submit.assertIsNotEnabled()
        email.performTextInput(EMAIL)
        submit.assertIsNotEnabled()
        compose.onNodeWithText("Şifre").performTextInput(PASSWORD)
        submit.assertIsEnabled()

        compose.onNodeWithText("Erişim kodu").performClick()
        code.performTextInput("AK7M2")
        submit.assertIsNotEnabled()
        code.performTextInput("Q")
        submit.assertIsEnabled()
        email.performTextClearance()
        submit.assertIsNotEnabled()
    }
}
