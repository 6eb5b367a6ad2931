/*
 * Response wrapper holding an untyped JSON data map or an ApiError, both defaulting to null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubscriptionEnvelope(val data: Map<String, Any?>? = null, val error: ApiError? = null)
