package com.lanmelix.familyguard.parent.net

import retrofit2.http.GET

/**
 * Paths are relative to the base URL, so this calls ".../v1/plans".
 */
interface PlansApi {
    // Plan catalogue; the response data is the plan list directly.
    @GET("plans")
    suspend fun list(): PlansEnvelope
}
