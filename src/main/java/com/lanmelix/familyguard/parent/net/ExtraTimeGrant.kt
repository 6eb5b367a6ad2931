/*
 * Moshi body holding a single extraMinutes integer for an extra-time grant.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExtraTimeGrant(val extraMinutes: Int)
