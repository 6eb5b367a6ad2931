/*
 * Moshi-generated response wrapper with an optional untyped data map and an optional ApiError.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UsageEnvelope(
    val data: Map<String, Any?>? = null,
    val error: ApiError? = null,
)
