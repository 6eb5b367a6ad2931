/*
 * Wrapper for the device-list reply; data and error both default to null when missing from the
 * JSON.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DevicesEnvelope(
    val data: List<Device>? = null,
    val error: ApiError? = null
)
