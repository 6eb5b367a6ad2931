/*
 * Moshi wrapper holding a child's latest location or an error, each null when absent.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LatestLocationEnvelope(
    val data: ChildLocation? = null,
    val error: ApiError? = null,
)
