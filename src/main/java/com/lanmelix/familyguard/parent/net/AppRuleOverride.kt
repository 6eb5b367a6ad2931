/*
 * Extra minutes granted on an app rule, with expiry as text.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppRuleOverride(
    val id: String,
    val extraMinutes: Int,
    val expiresAt: String,
)
