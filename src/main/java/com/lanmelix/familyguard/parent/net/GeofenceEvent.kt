/*
 * One recorded geofence event from a child's device; the geofence fields and coordinates can be
 * null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceEvent(
    val id: String,
    val childId: String,
    val deviceId: String,
    val geofenceId: String?,
    val geofenceName: String?,
    val eventType: String,
    val latitude: Double?,
    val longitude: Double?,
    val recordedAt: String
)
