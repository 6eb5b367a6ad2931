/*
 * Body for creating a circular geofence around a center point, with the radius in whole meters.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateGeofenceRequest(
    val childId: String,
    val name: String,
    val centerLatitude: Double,
    val centerLongitude: Double,
    val radiusMeters: Int,
)
