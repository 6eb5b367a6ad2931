/*
 * Wraps a single geofence or an error; both default to null when missing.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceEnvelope(
    val data: Geofence? = null,
    val error: ApiError? = null
)
