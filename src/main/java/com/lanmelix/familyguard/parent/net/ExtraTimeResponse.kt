/*
 * Answer to an extra-time request: a decision string and optional minutes.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExtraTimeResponse(val decision: String, val parentResponseMinutes: Int? = null)
