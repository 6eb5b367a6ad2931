/*
 * Retrofit suspend calls to list a child's geofences and to create, patch or delete one. The paths
 * are relative, so they resolve against the base URL, and a non-2xx reply throws HttpException
 * instead of returning an envelope.
 */
package com.lanmelix.familyguard.parent.net

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GeofencesApi {

    @GET("geofences")
    suspend fun list(@Query("childId") childId: String): GeofencesEnvelope

    @POST("geofences")
    suspend fun create(@Body body: CreateGeofenceRequest): GeofenceEnvelope

    @PATCH("geofences/{id}")
    suspend fun update(@Path("id") id: String, @Body body: UpdateGeofenceRequest): GeofenceEnvelope

    /**
     * Delete returns the raw body unparsed, because no envelope is read for this call.
     */
    @HTTP(method = "DELETE", path = "geofences/{id}", hasBody = false)
    suspend fun delete(@Path("id") id: String): ResponseBody
}
