package com.lanmelix.familyguard.parent.ui.geofences

import com.lanmelix.familyguard.parent.net.Geofence

/** Maps a list index to the lazy-list content type of the geofence at that position. */
class GeofenceItemContentType(
    private val contentType: (Geofence) -> Any?,
    private val items: List<Geofence>,
) : (Int) -> Any? {
    /**
     * Reads the list captured at construction, so a replaced list needs a new instance.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
