package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

/**
 * Body of AuthApi.login: the email and password as the login screen sends them.
 */
@JsonClass(generateAdapter = true)
data class LoginRequest(
    val email: String,
    val password: String,
)
