/*
 * Moshi wrapper for a pairing code reply, holding the code view or an error.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairingCodeEnvelope(
    val data: PairingCodeView? = null,
    val error: ApiError? = null,
)
