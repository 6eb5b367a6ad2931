/*
 * Moshi model of the current user and family; only family may be null or missing.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResult(
    val user: UserSummary,
    val family: FamilyRef?,
)
