/*
 * Tests the limits screen for the first child. The @Before goes Home, then to the child's detail,
 * then to "Limitler", and waits for the first rule card. The tests add, edit, delete and grant
 * extra time through dialogs. Each result is checked both on the reloaded list and in
 * standIn.api.rules. Matchers tell a dialog's buttons apart from card buttons with the same text,
 * and the show helper scrolls the list to cards further down.
 */
package com.lanmelix.familyguard.parent

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
// No screen-size qualifier: with one, a dialog holding a text field never lets Compose idle
// under Robolectric.
class LimitsTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun openElifsLimits() {
        signIn()
        standIn.launch()
        compose.waitForText("Elif")
        compose.onNodeWithText("Elif").performClick()
        compose.waitForText("Elif'in telefonu")
        compose.onNodeWithText("Limitler", substring = true).performClick()
        compose.waitForText("YouTube")
    }

    /**
     * Cards and dialogs share button texts such as "Kaydet" and "Kaldır". Requiring a dialog
     * ancestor picks the dialog's copy.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * Matches only editable nodes, so a label does not collide with card text that has the same
     * words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    // Waits until the rule list can scroll to a card with this text.
    private fun show(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while no card has the text. runCatching turns that into
        // false, so waitUntil retries until the reload shows it.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * single fails the test if the id is missing or duplicated.
     */
    private fun rule(id: String) = standIn.api.rules.single { it.id == id }

    @Test
    fun listShowsEachRuleWithItsLimitLine() {
        compose.onNodeWithText("com.google.android.youtube").assertExists()
        compose.onNodeWithText("60 dk/gün · 08:00–20:00").assertExists()
        compose.onNodeWithText("limitsiz · engelli").assertExists()
        show("limitsiz · eğitim modu")
        compose.onAllNodesWithText("Roblox").assertCountEquals(0)
    }

    @Test
    fun addRuleCreatesItAndTheListReloads() {
        compose.onNodeWithText("Kural ekle").performClick()
        field("Package").performTextInput("com.whatsapp")
        field("App adı").performTextInput("WhatsApp")
        field("Günlük limit (dk)").performTextInput("30")
        inDialog("Kaydet").performClick()
        show("30 dk/gün")
        compose.onNodeWithText("WhatsApp").assertExists()
        val created = standIn.api.rules.single { it.packageName == "com.whatsapp" }
        assertEquals("c-elif" to 30, created.childId to created.dailyLimitMinutes)
    }

    @Test
    fun editorSaveNeedsAPackageAndAnEmptyLimitMeansNoLimit() {
        compose.onNodeWithText("Kural ekle").performClick()
        inDialog("Kaydet").assertIsNotEnabled()
        field("Package").performTextInput("   ")
        inDialog("Kaydet").assertIsNotEnabled()
        field("Package").performTextInput("com.whatsapp")
        inDialog("Kaydet").assertIsEnabled()
        inDialog("Kaydet").performClick()
        show("com.whatsapp")
        assertNull(standIn.api.rules.single { it.packageName == "com.whatsapp" }.dailyLimitMinutes)
    }

    @Test
    fun editUpdatesTheRuleByIdWithThePackageLocked() {
        compose.onAllNodesWithText("Kaydet")[0].performClick()
        compose.onNode(hasText("com.google.android.youtube") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        field("Günlük limit (dk)").assertTextContains("60")
        field("Günlük limit (dk)").performTextClearance()
        field("Günlük limit (dk)").performTextInput("90")
        inDialog("Kaydet").performClick()
        compose.waitForText("90 dk/gün · 08:00–20:00")
        val updated = rule("r-youtube")
        assertEquals(listOf(90, 4), listOf(updated.dailyLimitMinutes, updated.version))
        assertEquals("com.google.android.youtube", updated.packageName)
    }

    @Test
    fun deleteAsksAndRemovesTheRule() {
        compose.onAllNodesWithText("Kaldır")[1].performClick()
        compose.onNode(hasText("TikTok") and hasAnyAncestor(isDialog())).assertExists()
        inDialog("Kaldır").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("TikTok").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("r-youtube", "r-khan", "r-roblox"), standIn.api.rules.map { it.id })
    }

    @Test
    fun extraTimeIsOfferedForLimitedUnblockedRulesAndGranted() {
        // Only YouTube has a daily limit without being blocked.
        compose.onAllNodesWithText("Ek süre").assertCountEquals(1)
        compose.onNodeWithText("Ek süre").performClick()
        field("Dakika").performTextClearance()
        inDialog("Ver").assertIsNotEnabled()
        field("Dakika").performTextInput("0")
        inDialog("Ver").assertIsNotEnabled()
        field("Dakika").performTextInput("20")
        inDialog("Ver").assertIsEnabled()
        inDialog("Ver").performClick()
        compose.waitForText("Aktif ek süre: +20 dk")
        assertEquals(listOf(20), rule("r-youtube").activeOverrides.map { it.extraMinutes })
    }

    @Test
    fun failingCallShowsTheErrorInsteadOfTheListUntilAReloadSucceeds() {
        standIn.api.stop()
        compose.onNodeWithText("Kural ekle").performClick()
        field("Package").performTextInput("com.whatsapp")
        inDialog("Kaydet").performClick()
        compose.waitForText("Hata: ", substring = true)
        compose.onAllNodesWithText("YouTube").assertCountEquals(0)
        standIn.restart()
        compose.onNodeWithText("Kural ekle").performClick()
        field("Package").performTextInput("com.whatsapp")
        inDialog("Kaydet").performClick()
        compose.waitForText("YouTube")
        compose.onAllNodesWithText("Hata: ", substring = true).assertCountEquals(0)
    }
}
