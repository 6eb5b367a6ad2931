/*
 * Retrofit coroutine interface for the children endpoints. Both usage calls hit the same path, and
 * usageRange only adds the from and to query parameters, whose format the caller supplies.
 */
package com.lanmelix.familyguard.parent.net

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ChildrenApi {
    @GET("children")
    suspend fun list(): ChildrenEnvelope

    @GET("children/{id}/usage")
    suspend fun usage(@Path("id") id: String): UsageEnvelope

    /**
     * Usage query limited to the [from] .. [to] date range.
     */
    @GET("children/{id}/usage")
    suspend fun usageRange(
        @Path("id") id: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): UsageEnvelope
}
