/*
 * JSON body that carries a single refresh token string.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshRequest(val refreshToken: String)
