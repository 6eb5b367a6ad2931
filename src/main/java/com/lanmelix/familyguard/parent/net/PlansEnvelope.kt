/*
 * Plans response: the plan list in data or an ApiError, both nullable.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlansEnvelope(val data: List<SubscriptionPlan>? = null, val error: ApiError? = null)
