/*
 * Holds the event list; items has no default, so a missing key fails parsing.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceEventsResult(
    val items: List<GeofenceEvent>
)
