/*
 * Moshi wrapper for a location history reply; data and error default to null when missing.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocationHistoryEnvelope(
    val data: LocationHistoryResult? = null,
    val error: ApiError? = null,
)
