/*
 * Moshi-parsed rule for one app on one child, with optional daily limit and time window, a version
 * number and its current overrides.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this adapter, so property names are the JSON keys.
 */
@JsonClass(generateAdapter = true)
data class AppRule(
    val id: String,
    val childId: String,
    val packageName: String,
    val appName: String?,
    val dailyLimitMinutes: Int?,
    val allowedStartTime: String?,
    val allowedEndTime: String?,
    val crossesMidnight: Boolean,
    val weekdaysOnly: Boolean,
    val isBlocked: Boolean,
    val isEducationAllowed: Boolean,
    val version: Int,
    val updatedAt: String,
    val activeOverrides: List<AppRuleOverride>,
)
