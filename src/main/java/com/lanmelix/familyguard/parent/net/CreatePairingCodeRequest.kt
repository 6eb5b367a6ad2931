/*
 * Moshi request body naming the child to pair, with an optional device name and type that default
 * to null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreatePairingCodeRequest(
    val childId: String,
    val deviceName: String? = null,
    val deviceType: String? = null
)
