/*
 * Checks the first screen the app opens. With nothing stored, it is the login screen with its
 * email-and-password and access-code choices. Once signIn() has saved a session, it is the home
 * list of children.
 */
package com.lanmelix.familyguard.parent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun opensLoginWithoutSession() {
        standIn.launch()
        compose.onNodeWithText("Aile Koruma").assertIsDisplayed()
        compose.onNodeWithText("E-posta ve şifre").assertIsDisplayed()
        compose.onNodeWithText("Erişim kodu").assertIsDisplayed()
    }

    @Test
    fun opensHomeWithStoredSession() {
        signIn()
        standIn.launch()
        // Home loads its children from the server, so they are waited for before anything is
        // asserted.
        compose.waitForText("Elif")
        compose.onNodeWithText("Çocuklar").assertIsDisplayed()
        compose.onNodeWithText("Can").assertIsDisplayed()
    }
}
