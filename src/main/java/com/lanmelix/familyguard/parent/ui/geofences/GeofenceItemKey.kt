package com.lanmelix.familyguard.parent.ui.geofences

import com.lanmelix.familyguard.parent.net.Geofence

/** Maps a list index to the lazy-list key of the geofence at that position. */
class GeofenceItemKey(
    private val key: (Geofence) -> Any,
    private val items: List<Geofence>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items, the list fixed at construction.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
