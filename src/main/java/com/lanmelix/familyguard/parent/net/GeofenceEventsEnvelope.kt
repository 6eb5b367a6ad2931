/*
 * Wraps a list of geofence events or an error; both may be null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceEventsEnvelope(
    val data: GeofenceEventsResult? = null,
    val error: ApiError? = null
)
