/*
 * JSON model of one recorded position: only id, latitude, longitude and recordedAt lack defaults,
 * so Moshi rejects input missing them.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChildLocation(
    val id: String,
    val childId: String? = null,
    val deviceId: String? = null,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val speed: Double? = null,
    val batteryLevel: Int? = null,
    val provider: String? = null,
    val recordedAt: String,
)
