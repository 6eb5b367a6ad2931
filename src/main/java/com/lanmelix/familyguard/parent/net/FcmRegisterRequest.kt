/*
 * Request body for registering a push token and platform; the device label and app version may be
 * null.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FcmRegisterRequest(
    val fcmToken: String,
    val platform: String,
    val deviceLabel: String?,
    val appVersion: String?
)
