/*
 * Retrofit suspend reads for one child, keyed by child id in the path: the latest location, the
 * location history between two bounds, and recent geofence events.
 */
package com.lanmelix.familyguard.parent.net

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface LocationsApi {

    @GET("children/{id}/locations/latest")
    suspend fun latest(@Path("id") childId: String): LatestLocationEnvelope

    @GET("children/{id}/locations/history")
    suspend fun history(
        @Path("id") childId: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): LocationHistoryEnvelope

    /**
     * Omitting limit sends 50.
     */
    @GET("children/{id}/geofence-events")
    suspend fun events(
        @Path("id") childId: String,
        @Query("limit") limit: Int = 50,
    ): GeofenceEventsEnvelope
}
