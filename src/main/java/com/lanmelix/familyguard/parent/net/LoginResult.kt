/*
 * Moshi model pairing the logged-in user summary with its token pair; both fields are required.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResult(
    val user: UserSummary,
    val tokens: TokenPair,
)
