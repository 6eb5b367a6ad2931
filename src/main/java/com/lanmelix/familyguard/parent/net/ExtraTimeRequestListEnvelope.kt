/*
 * List wrapper for extra-time requests; data and error default to null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExtraTimeRequestListEnvelope(
    val data: List<ExtraTimeRequest>? = null,
    val error: ApiError? = null
)
