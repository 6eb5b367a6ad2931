/*
 * One subscription plan with its child and device limits, monthly and yearly prices in TRY and
 * USD, and nullable product ids for each billing period.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubscriptionPlan(
    val id: String, val code: String, val name: String,
    val maxChildren: Int, val maxDevices: Int,
    val priceTryMonthly: Double, val priceUsdMonthly: Double,
    val priceTryYearly: Double, val priceUsdYearly: Double,
    val playProductIdMonthly: String?, val playProductIdYearly: String?,
)
