/*
 * Extra-time request record; status and requestedAt are required, while the app, minutes and reply
 * fields may be null. Times stay as raw strings.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExtraTimeRequest(
    val id: String,
    val childId: String,
    val deviceId: String,
    val packageName: String?,
    val appName: String?,
    val requestedMinutes: Int?,
    val status: String,
    val parentResponseMinutes: Int?,
    val requestedAt: String,
    val respondedAt: String?
)
