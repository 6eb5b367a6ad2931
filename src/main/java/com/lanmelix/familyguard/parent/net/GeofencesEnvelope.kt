/*
 * Moshi-generated wrapper for a geofence list reply; a missing data or error field stays null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofencesEnvelope(
    val data: List<Geofence>? = null,
    val error: ApiError? = null,
)
