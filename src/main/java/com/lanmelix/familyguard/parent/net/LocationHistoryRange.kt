package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * The from and to of a location history query, echoed as the server read them.
 */
@JsonClass(generateAdapter = true)
data class LocationHistoryRange(
    val from: String,
    val to: String,
)
