/*
 * Geofence update body where every field is nullable and defaults to null, so a caller sets only
 * the values it changes.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateGeofenceRequest(
    val name: String? = null,
    val centerLatitude: Double? = null,
    val centerLongitude: Double? = null,
    val radiusMeters: Int? = null,
    val isActive: Boolean? = null,
)
