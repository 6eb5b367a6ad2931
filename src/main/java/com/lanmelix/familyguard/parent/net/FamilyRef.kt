package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * The family a user belongs to, by id.
 */
@JsonClass(generateAdapter = true)
data class FamilyRef(val id: String)
