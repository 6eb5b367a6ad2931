package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * The error part of every envelope: a machine-readable code and a message for people.
 */
@JsonClass(generateAdapter = true)
data class ApiError(
    val code: String,
    val message: String? = null,
)
