/*
 * JSON form of StoredNotification, matching it field for field; NotificationStore converts between
 * the two when persisting.
 */
package com.lanmelix.familyguard.parent.notifications

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StoredNotificationDto(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val receivedAt: Long,
    val data: Map<String, String>,
)
