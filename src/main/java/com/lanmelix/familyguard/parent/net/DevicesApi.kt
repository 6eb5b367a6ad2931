/*
 * Retrofit suspend endpoints that list devices and send a command to one device by its id.
 */
package com.lanmelix.familyguard.parent.net

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface DevicesApi {
  @GET("devices") suspend fun list(): DevicesEnvelope
  /**
   * The caller chooses the Idempotency-Key header value sent with each command.
   */
  @POST("devices/{id}/commands") suspend fun command(@Path("id") id: String, @Header("Idempotency-Key") idempotencyKey: String, @Body body: CommandRequest): GenericEnvelope
}
