/*
 * Request body linking a Play product and purchase token to a billing period.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayPurchaseRequest(
    val productId: String,
    val purchaseToken: String,
    val billingPeriod: String,
)
