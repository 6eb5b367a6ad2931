/*
 * Declares Retrofit suspend endpoints for a child's app rules and for the parent's extra-time
 * requests, all resolved against the client's base URL. Create, update and the extra-time grant
 * each answer with a RuleEnvelope, list answers with a RulesEnvelope, and delete returns the raw
 * body.
 */
package com.lanmelix.familyguard.parent.net

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface RulesApi {
    /**
     * Paths have no leading slash, so they append to the base URL's path rather than replacing it.
     */
    @GET("children/{id}/rules")
    suspend fun list(@Path("id") childId: String): RulesEnvelope

    @POST("children/{id}/rules")
    suspend fun create(
        @Path("id") childId: String,
        @Body body: AppRuleUpsert,
    ): RuleEnvelope

    /**
     * PATCH sends the same AppRuleUpsert body as create, addressed by both the child id and the
     * rule id.
     */
    @PATCH("children/{id}/rules/{ruleId}")
    suspend fun update(
        @Path("id") childId: String,
        @Path("ruleId") ruleId: String,
        @Body body: AppRuleUpsert,
    ): RuleEnvelope

    /**
     * Removes an app rule.
     */
    @HTTP(method = "DELETE", path = "children/{id}/rules/{ruleId}", hasBody = false)
    suspend fun delete(
        @Path("id") childId: String,
        @Path("ruleId") ruleId: String,
    ): ResponseBody

    @POST("children/{id}/rules/{ruleId}/extra-time")
    suspend fun grantExtraTime(
        @Path("id") childId: String,
        @Path("ruleId") ruleId: String,
        @Body body: ExtraTimeGrant,
    ): RuleEnvelope

    // Pending extra-time requests.
    @GET("me/extra-time-requests")
    suspend fun pendingRequests(): ExtraTimeRequestListEnvelope

    // Approves or rejects an extra-time request.
    @POST("me/extra-time-requests/{id}/respond")
    suspend fun respondRequest(
        @Path("id") id: String,
        @Body body: ExtraTimeResponse,
    ): GenericEnvelope
}
