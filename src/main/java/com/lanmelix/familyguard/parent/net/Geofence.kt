/*
 * A circular zone for one child, defined by a center point and a radius in whole meters.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this adapter, and the two timestamps stay raw strings that default to null when
 * absent.
 */
@JsonClass(generateAdapter = true)
data class Geofence(
    val id: String,
    val childId: String,
    val name: String,
    val centerLatitude: Double,
    val centerLongitude: Double,
    val radiusMeters: Int,
    val isActive: Boolean,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
