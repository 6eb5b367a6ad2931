/*
 * Rule list response: the rules in data or an ApiError, both nullable.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RulesEnvelope(val data: List<AppRule>? = null, val error: ApiError? = null)
