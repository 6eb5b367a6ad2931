package com.lanmelix.familyguard.parent.net

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Both routes are under "me/" and take no account id.
 */
interface SubscriptionApi {
    @GET("me/subscription")
    suspend fun get(): SubscriptionEnvelope

    // Sends a Play purchase to the server for verification.
    @POST("me/subscription/play-purchase")
    suspend fun verifyPlayPurchase(
        @Body body: PlayPurchaseRequest,
    ): GenericEnvelope
}
