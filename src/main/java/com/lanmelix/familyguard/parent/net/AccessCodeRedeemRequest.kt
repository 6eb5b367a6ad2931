package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * Veli portalı erişim kodunu kullanma isteğinin gövdesi.
 */
@JsonClass(generateAdapter = true)
data class AccessCodeRedeemRequest(
    val email: String,
    val code: String,
    val deviceFingerprint: String,
    val appVersion: String?,
    val deviceLabel: String?,
)
