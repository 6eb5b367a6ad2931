/*
 * Moshi-generated user model; parsing fails if any field except name is missing.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserSummary(
    val id: String,
    val email: String,
    val name: String?,
    val role: String,
)
