/*
 * In-app notification model, kept apart from the JSON DTO that the store serializes.
 */
package com.lanmelix.familyguard.parent.notifications

data class StoredNotification(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val receivedAt: Long,
    val data: Map<String, String>,
)
