/*
 * Moshi wrapper for the current-user reply, with data and error null when absent.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeEnvelope(
    val data: MeResult? = null,
    val error: ApiError? = null,
)
