/*
 * Retrofit endpoints for login, token refresh, access-code redemption, current-user lookup and FCM
 * token registration; each is a suspend call returning a parsed envelope.
 */
package com.lanmelix.familyguard.parent.net

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginEnvelope

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): LoginEnvelope

    @POST("auth/mobile-access-code/redeem")
    suspend fun redeemAccessCode(@Body body: AccessCodeRedeemRequest): LoginEnvelope

    @GET("auth/me")
    suspend fun me(): MeEnvelope

    @POST("me/parent-devices/fcm-token")
    suspend fun registerFcm(@Body body: FcmRegisterRequest): GenericEnvelope
}
