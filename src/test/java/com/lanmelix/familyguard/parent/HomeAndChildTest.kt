/*
 * Drives MainActivity from Home into each child screen. Every test starts signed in and waits
 * until the first device row shows on Home. Assertions check both the visible text and the state
 * the UI changed through standIn.api: device lock and education flags, and extra-time request
 * statuses. parseUsage is also tested directly as a plain function. Commands are checked with
 * waitUntil because their effect on the api lists arrives after the click.
 */
package com.lanmelix.familyguard.parent

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lanmelix.familyguard.parent.ui.MainActivity
import com.lanmelix.familyguard.parent.ui.child.parseUsage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs in a 411dp by 1800dp window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class HomeAndChildTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    /**
     * standIn is the outer rule, so it is set up before the compose rule and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * signIn() runs before launch because MainActivity reads the stored token only in onCreate to
     * choose between Login and Home.
     */
    @Before
    fun openHome() {
        signIn()
        scenario = standIn.launch()
        compose.waitForText("Elif'in telefonu · ONLINE")
    }

    /**
     * single fails the test if the id is missing or appears more than once.
     */
    private fun device(id: String) = standIn.api.devices.single { it.id == id }

    /**
     * Goes through the activity's back dispatcher, so it reaches the BackHandler in Screens and
     * pops one entry.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun homeCommandsReachOnlyTheirDevice() {
        compose.onNodeWithText("Elif'in tableti · OFFLINE").assertExists()
        compose.onAllNodesWithText("Kilitle")[0].performClick()
        compose.onAllNodesWithText("Eğitim modu")[1].performClick()
        compose.waitUntil(10_000) { device("d-elif-phone").isLocked && device("d-elif-tablet").isEducationMode }
        assertEquals(true, device("d-elif-phone").isEducationMode)
        assertEquals(true, device("d-elif-tablet").isLocked)
    }

    @Test
    fun homeOpensEachScreenForThatChild() {
        compose.onAllNodesWithText("Konum")[0].performClick()
        compose.waitForText("Son ölçüm", substring = true)
        back()
        compose.waitForText("Bölgeler")
        compose.onAllNodesWithText("Bölgeler")[0].performClick()
        compose.waitForText("Okul")
        back()
        compose.waitForText("Cihaz ekle")
        compose.onNodeWithText("Cihaz ekle").performClick()
        compose.waitForText("Çocuk seçin")
        back()
        compose.waitForText("Can")
        compose.onNodeWithText("Can").performClick()
        compose.waitForText("Bu çocuğa bağlı cihaz yok.")
    }

    @Test
    fun childDetailButtonsFollowDeviceStateAndSendTheirCommand() {
        // The tablet is already locked, so only the phone offers "Kilitle". Each of the four
        // clicks flips one flag, and the wait checks all four new values.
        compose.onNodeWithText("Elif").performClick()
        compose.waitForText("Kilidi aç", substring = true)
        // The phone is unlocked with education mode on; the tablet is locked with it off.
        compose.onAllNodesWithText("Kilitle", substring = true).assertCountEquals(1)
        compose.onNodeWithText("Kilidi aç", substring = true).performClick()
        compose.onNodeWithText("Eğitim modunu kapat").performClick()
        compose.onNodeWithText("Kilitle", substring = true).performClick()
        compose.onNodeWithText("Eğitim modu").performClick()
        compose.waitUntil(10_000) {
            device("d-elif-phone").let { it.isLocked && !it.isEducationMode } &&
                device("d-elif-tablet").let { !it.isLocked && it.isEducationMode }
        }
    }

    @Test
    fun childWithoutDevicesOrUsageOffersPairingAndOpensItsScreens() {
        compose.onNodeWithText("Can").performClick()
        compose.waitForText("Bu dönem için kullanım verisi yok.")
        compose.onNodeWithText("Cihaz ekle").performClick()
        compose.waitForText("Çocuk seçin")
        back()
        compose.waitForText("Limitler", substring = true)
        compose.onNodeWithText("Limitler", substring = true).performClick()
        compose.waitForText("Roblox")
        back()
        compose.waitForText("Konum", substring = true)
        compose.onNodeWithText("Konum", substring = true).performClick()
        compose.waitForText("Henüz konum verisi yok.")
        back()
        compose.waitForText("Güvenli bölgeler", substring = true)
        compose.onNodeWithText("Güvenli bölgeler", substring = true).performClick()
        compose.waitForText("Henüz bölge tanımlanmadı.")
    }

    @Test
    fun extraTimeRequestsAreAnsweredAndLeaveTheList() {
        compose.onNodeWithText("Elif").performClick()
        compose.waitForText("+30 dk", substring = true)
        compose.onAllNodesWithText("Onayla")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("+30 dk", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Reddet").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ek süre istekleri").fetchSemanticsNodes().isEmpty() }
        val statuses = standIn.api.extraTimeRequests.associate { it.id to it.status }
        assertEquals(mapOf("x-1" to "APPROVED", "x-2" to "REJECTED", "x-0" to "APPROVED"), statuses)
    }

    @Test
    fun usagePeriodReloadsAndARowOpensItsAppInfo() {
        compose.onNodeWithText("Elif").performClick()
        compose.waitForText("Kullanım: 1s 35d")
        compose.onNodeWithText("Hafta").performClick()
        compose.waitForText("Kullanım: 3s 45d")
        compose.onNodeWithText("Ay").performClick()
        compose.waitForText("Kullanım: 5s 45d")
        // Minecraft (3s 30d) heads the month's rows; WhatsApp (9d) is last.
        val minecraft = compose.onNodeWithText("3s 30d").fetchSemanticsNode().positionInRoot.y
        val whatsapp = compose.onNodeWithText("9d").fetchSemanticsNode().positionInRoot.y
        assertEquals(true, minecraft < whatsapp)

        compose.onNodeWithText("3s 30d").performClick()
        compose.onNodeWithText("Blok tabanlı yapı ve keşif oyunu.").assertExists()
        compose.onNodeWithText("Yaş sınırı: 7+").assertExists()
        compose.onNodeWithText("Kullanım: 3s 30d").assertExists()
        compose.onNodeWithText("Mağazada aç").performClick()
        // Robolectric records started activities. The store button must fire ACTION_VIEW with the
        // app's package in the URL.
        val started = shadowOf(appContext as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe", started.dataString)
    }

    /**
     * Waits for an exact number of "Hata: " texts, so a count that is too high keeps the test
     * waiting and makes it fail.
     */
    private fun errorsShown(count: Int) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hata: ", substring = true).fetchSemanticsNodes().size == count }

    @Test
    fun failedCallsShowTheirErrorAndKeepTheControls() {
        standIn.api.stop()
        compose.onAllNodesWithText("Kilitle")[0].performClick()
        errorsShown(1)
        compose.onNodeWithText("Elif'in telefonu · ONLINE").assertExists()

        standIn.restart()
        compose.onNodeWithText("Elif").performClick()
        compose.waitForText("+30 dk", substring = true)
        standIn.api.stop()
        // The usage error shows in place of the rows; devices and requests stay.
        compose.onNodeWithText("Hafta").performClick()
        errorsShown(1)
        compose.onNodeWithText("Kilitle", substring = true).performClick()
        errorsShown(2)
        // A command that goes through clears the action's error.
        standIn.restart()
        compose.onNodeWithText("Eğitim modu").performClick()
        errorsShown(1)
        standIn.api.stop()
        compose.onAllNodesWithText("Onayla")[0].performClick()
        errorsShown(2)
        compose.onNodeWithText("+30 dk", substring = true).assertExists()
    }

    @Test
    fun usageParsingSortsRowsAndTakesTheServerTotalElseTheirSum() {
        val rows = listOf(
            mapOf("packageName" to "a", "totalSeconds" to 300.0),
            mapOf("packageName" to "b", "totalSeconds" to 600.0, "info" to mapOf("name" to "Bee")),
            mapOf("appName" to "no package", "totalSeconds" to 900.0),
        )
        val withTotal = parseUsage(mapOf("totals" to mapOf("totalSeconds" to 5000.0, "perPackage" to rows)))!!
        assertEquals(listOf("Bee", "a"), withTotal.perPackage.map { it.displayName })
        assertEquals(5000L, withTotal.totalSeconds)
        assertEquals(900L, parseUsage(mapOf("totals" to mapOf("perPackage" to rows)))!!.totalSeconds)
        assertNull(parseUsage(mapOf("totals" to mapOf("totalSeconds" to 1.0))))
    }
}
