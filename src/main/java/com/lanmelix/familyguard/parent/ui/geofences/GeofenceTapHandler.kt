/*
 * Moves the shared geofence center to each confirmed single tap on the map, and leaves long
 * presses unconsumed.
 */
package com.lanmelix.familyguard.parent.ui.geofences

import androidx.compose.runtime.MutableState
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/** Moves the geofence center to the tapped map point. */
class GeofenceTapHandler internal constructor(
    private val centerState: MutableState<GeoPoint>,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        // A null point leaves the center unchanged, but the tap is still reported as handled.
        if (p != null) centerState.value = p
        return true
    }

    override fun longPressHelper(p: GeoPoint?): Boolean = false
}
