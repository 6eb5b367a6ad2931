/*
 * Device record decoded from JSON and linked to a child by childId; name and last-seen time may be
 * null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Device(
    val id: String,
    val childId: String,
    val deviceName: String?,
    val status: String,
    val lastSeenAt: String?,
    val isLocked: Boolean,
    val isEducationMode: Boolean
)
