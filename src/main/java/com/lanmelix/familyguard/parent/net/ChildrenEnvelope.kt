/*
 * Response wrapper holding a child list, an ApiError or neither, with both fields defaulting to
 * null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChildrenEnvelope(
    val data: List<Child>? = null,
    val error: ApiError? = null,
)
