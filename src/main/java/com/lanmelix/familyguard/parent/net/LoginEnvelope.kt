/*
 * Moshi wrapper for a login reply: the result or an error, each null when absent.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginEnvelope(
    val data: LoginResult? = null,
    val error: ApiError? = null,
)
