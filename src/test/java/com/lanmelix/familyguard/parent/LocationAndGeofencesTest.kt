/*
 * Tests the location and safe-zone screens, opened from Home's buttons for the first or second
 * child. They check text and also the osmdroid MapView overlays: the marker, the path Polyline and
 * the tap overlay. onMap finds the map by walking the activity's view tree and runs its block
 * through onActivity. The fence editor takes its starting centre from the child's latest location,
 * and a tapped point moves it.
 */
package com.lanmelix.familyguard.parent

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lanmelix.familyguard.parent.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs in a 411dp by 1400dp window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class LocationAndGeofencesTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun signInFirst() {
        signIn()
    }

    /**
     * Launches the app and clicks the child-th button with this label. Index 0 is the first child
     * and 1 the second.
     */
    private fun open(button: String, child: Int = 0) {
        scenario = standIn.launch()
        compose.waitForText(button)
        compose.onAllNodesWithText(button)[child].performClick()
    }

    private fun openFenceEditor(child: Int = 0) {
        open("Bölgeler", child)
        compose.waitForText("Bölge ekle")
        compose.onNodeWithText("Bölge ekle").performClick()
        // The button shows while the list still loads; the editor replaces the list once it has.
        compose.waitForText("Bölge adı")
    }

    /**
     * result is nullable, so a block that returns null fails the !! just like a window with no
     * MapView.
     */
    private fun <T> onMap(block: (MapView) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(findMap(it.window.decorView)!!) }
        return result!!
    }

    /**
     * A depth-first search over the view tree that returns the first MapView found.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun locationShowsLatestSampleTodaysPathAndEvents() {
        open("Konum")
        compose.waitForText("Enlem 41.02484, Boylam 28.99137")
        compose.onNodeWithText("Son ölçüm: ", substring = true).assertExists()
        compose.onNodeWithText("Doğruluk: ±9 m · Pil: 74%").assertExists()
        compose.onNodeWithText("Girdi: Okul · ", substring = true).assertExists()
        compose.onNodeWithText("Çıktı: Ev · ", substring = true).assertExists()
        compose.onNodeWithText("Girdi: Bilinmeyen bölge · ", substring = true).assertExists()
        val (marker, path) = onMap { map ->
            map.overlays.filterIsInstance<Marker>().single().position to map.overlays.filterIsInstance<Polyline>().single()
        }
        assertEquals(GeoPoint(41.02484, 28.99137), marker)
        assertEquals(3, path.actualPoints.size)
    }

    @Test
    fun pathIsDrawnOnlyFromTwoSamplesOfToday() {
        standIn.api.locations.removeAll { it.id == "l-1" || it.id == "l-2" }
        open("Konum")
        compose.waitForText("Enlem 41.02484, Boylam 28.99137")
        assertEquals(0, onMap { map -> map.overlays.count { it is Polyline } })
    }

    @Test
    fun failingLocationCallShowsTheError() {
        scenario = standIn.launch()
        compose.waitForText("Konum")
        standIn.api.stop()
        compose.onAllNodesWithText("Konum")[0].performClick()
        compose.waitForText("Hata: ", substring = true)
    }

    @Test
    fun fencesAreListedAndDeleted() {
        open("Bölgeler")
        compose.waitForText("R=150 m · 41.01500, 28.97930")
        compose.onNodeWithText("R=250 m · 41.02480, 28.99140").assertExists()
        compose.onAllNodesWithText("Sil")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ev").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("g-school"), standIn.api.geofences.map { it.id })
    }

    @Test
    fun newFenceStartsAtTheChildAndMovesToATappedPoint() {
        openFenceEditor()
        // The centre marker shows once the child's latest location has come.
        compose.waitUntil(10_000) { runCatching { onMap { it.overlays.any { o -> o is Marker } } }.getOrDefault(false) }
        assertEquals(GeoPoint(41.02484, 28.99137), onMap { it.overlays.filterIsInstance<Marker>().single().position })
        val tapped = onMap { map ->
            map.overlays.filterIsInstance<MapEventsOverlay>().single()
                .onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40f, 60f, 0), map)
            map.projection.fromPixels(40, 60) as GeoPoint
        }
        field("Bölge adı").performTextInput("Park")
        field("Yarıçap (m, 50–20000)").performTextClearance()
        field("Yarıçap (m, 50–20000)").performTextInput("300")
        compose.onNodeWithText("Kaydet").performClick()
        compose.waitForText("R=300 m · ", substring = true)
        val fence = standIn.api.geofences.single { it.name == "Park" }
        assertEquals(listOf("c-elif", 300), listOf(fence.childId, fence.radiusMeters))
        assertEquals(tapped.latitude, fence.centerLatitude, 1e-9)
        assertEquals(tapped.longitude, fence.centerLongitude, 1e-9)
    }

    @Test
    fun editorSaveNeedsANameACentreAndARadiusFrom50To20000() {
        openFenceEditor()
        // The centre marker shows once the child's latest location has come.
        compose.waitUntil(10_000) { runCatching { onMap { it.overlays.any { o -> o is Marker } } }.getOrDefault(false) }
        val save = compose.onNodeWithText("Kaydet")
        save.assertIsNotEnabled()
        field("Bölge adı").performTextInput("Park")
        save.assertIsEnabled()
        for ((radius, enabled) in listOf("49" to false, "50" to true, "20000" to true, "20001" to false)) {
            field("Yarıçap (m, 50–20000)").performTextClearance()
            field("Yarıçap (m, 50–20000)").performTextInput(radius)
            if (enabled) save.assertIsEnabled() else save.assertIsNotEnabled()
        }
    }

    @Test
    fun editorWithoutACentreKeepsSaveDisabled() {
        openFenceEditor(child = 1)
        field("Bölge adı").performTextInput("Park")
        compose.onNodeWithText("Kaydet").assertIsNotEnabled()
    }
}
