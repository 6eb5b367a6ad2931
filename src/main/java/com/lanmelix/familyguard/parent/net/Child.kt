/*
 * Moshi-generated JSON model of a child, where birthYear and avatarUrl may be null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Child(
    val id: String,
    val name: String,
    val birthYear: Int?,
    val avatarUrl: String?,
    val createdAt: String,
)
