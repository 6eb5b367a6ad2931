/*
 * Response wrapper whose data is an untyped map; both fields default to null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenericEnvelope(
    val data: Map<String, Any?>? = null,
    val error: ApiError? = null
)
