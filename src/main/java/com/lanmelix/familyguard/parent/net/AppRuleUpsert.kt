/*
 * Partial app-rule payload: every field is nullable and defaults to null, so callers set only what
 * they need.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * Unlike AppRule, it has no id, childId, version or overrides.
 */
@JsonClass(generateAdapter = true)
data class AppRuleUpsert(
    val packageName: String? = null,
    val appName: String? = null,
    val dailyLimitMinutes: Int? = null,
    val allowedStartTime: String? = null,
    val allowedEndTime: String? = null,
    val crossesMidnight: Boolean? = null,
    val weekdaysOnly: Boolean? = null,
    val isBlocked: Boolean? = null,
    val isEducationAllowed: Boolean? = null,
)
