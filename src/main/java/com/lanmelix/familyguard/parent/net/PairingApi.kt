/*
 * Retrofit suspend call that posts a request body to create a pairing code.
 */
package com.lanmelix.familyguard.parent.net

import retrofit2.http.Body
import retrofit2.http.POST

interface PairingApi {

    @POST("pairing-codes")
    suspend fun create(@Body body: CreatePairingCodeRequest): PairingCodeEnvelope
}
