/*
 * JSON model, with a generated Moshi adapter, of a pairing code tied to one child.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairingCodeView(
    val id: String,
    val code: String,
    val childId: String,
    val expiresAt: String,
    val status: String,
)
