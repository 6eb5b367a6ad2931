/*
 * Single-rule response: the rule in data or an ApiError, both nullable.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RuleEnvelope(val data: AppRule? = null, val error: ApiError? = null)
