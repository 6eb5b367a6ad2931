/*
 * Drives the pairing screen against the local API server that StandIn runs. Before each test, the
 * app opens signed in, goes to the pairing screen and waits for the children to be listed. One
 * test checks a generated code, its expiry and the room left for its QR image. The other checks
 * that generating needs a chosen child and that a server error's code is shown.
 */
package com.lanmelix.familyguard.parent

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PairDeviceTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    /**
     * standIn wraps compose, so the server is up before the compose rule starts, and the
     * activities and the server are closed only after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun openPairing() {
        signIn()
        standIn.launch()
        compose.waitForText("Cihaz ekle")
        compose.onNodeWithText("Cihaz ekle").performClick()
        compose.waitForText("Can")
    }

    @Test
    fun generatesACodeWithItsQrImageForTheChosenChild() {
        compose.onNodeWithText("Can").performClick()
        compose.onNodeWithText("Kod oluştur").performClick()
        compose.waitForText("Eşleştirme kodu")
        // single() fails the test unless the click issued exactly one code on the server.
        val issued = standIn.api.pairingCodes.single()
        assertEquals("c-can", issued.childId)
        val code = compose.onNodeWithText(issued.code).fetchSemanticsNode()
        compose.onNodeWithText("Son geçerlilik: " + issued.expiresAt.take(19).replace('T', ' ')).assertExists()
        // The 220 dp QR image stands between the code and the hint below it.
        val hint = compose.onNodeWithText("QR kodu", substring = true).fetchSemanticsNode()
        // This is the pixel gap from the code's bottom to the hint's top. It must hold at least
        // 220 dp, for example 440 px at density 2.
        val gap = hint.boundsInRoot.top - code.boundsInRoot.bottom
        assertTrue(gap >= 220 * appContext.resources.displayMetrics.density)

        compose.onNodeWithText("Tamam").performClick()
        compose.waitForText("Çocuklar")
    }

    @Test
    fun generateNeedsAChildAndAnErrorShowsItsCode() {
        compose.onNodeWithText("Kod oluştur").assertIsNotEnabled()
        compose.onNodeWithText("Elif").performClick()
        compose.onNodeWithText("Kod oluştur").assertIsEnabled()
        // The child is dropped only on the server, after it was selected on screen, so the request
        // names a child the server no longer has and the server answers CHILD_NOT_FOUND.
        standIn.api.children.removeAll { it.id == "c-elif" }
        compose.onNodeWithText("Kod oluştur").performClick()
        compose.waitForText("Hata: CHILD_NOT_FOUND")
    }
}
