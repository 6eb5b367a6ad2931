/*
 * Moshi model of a history reply: the child id, the queried range and the location samples. All
 * three are non-null, so a missing field fails parsing.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocationHistoryResult(
    val childId: String,
    val range: LocationHistoryRange,
    val samples: List<ChildLocation>,
)
