/*
 * Exercises PlayBillingHelper under Robolectric: connecting, querying products into its cache,
 * launching a purchase, and sending reported purchases to the API. Those purchases are recorded in
 * standIn.api.playPurchases. The StandIn rule runs around every test. The tests that post a
 * purchase call signIn() first.
 */
package com.lanmelix.familyguard.parent

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lanmelix.familyguard.parent.billing.PlayBillingHelper
import com.lanmelix.familyguard.parent.net.PlayPurchaseRequest
import com.lanmelix.familyguard.parent.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Lazy, so the activity is only created by tests that pass it to launchPurchase.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).create().get() }

    /**
     * The !! requires connect to call its callback before it returns. Otherwise ready is still
     * null and the test fails here.
     */
    private fun connected(): Pair<PlayBillingHelper, BillingClient> {
        val helper = PlayBillingHelper(appContext)
        var ready: BillingClient? = null
        helper.connect { ready = it }
        return helper to ready!!
    }

    @Test
    fun cancelledPurchaseFlowPostsNothing() {
        signIn()
        val (helper, _) = connected()
        val products = runBlocking { helper.queryProducts(listOf("premium.monthly")) }
        assertEquals(listOf("premium.monthly"), products.map { it.productId })
        assertTrue(helper.launchPurchase(activity, "premium.monthly"))
        // Waits a fixed 300 ms so that any posting triggered by the flow would have reached the
        // list before it is checked for emptiness.
        Thread.sleep(300)
        assertEquals(emptyList<PlayPurchaseRequest>(), standIn.api.playPurchases)
    }

    @Test
    fun launchNeedsAConnectionAndACachedProduct() {
        val helper = PlayBillingHelper(appContext)
        // Before connect there is no client, so launch returns false even before any products have
        // been queried.
        assertFalse(helper.launchPurchase(activity, "premium.monthly"))
        helper.connect { }
        assertEquals(emptyList<Any>(), runBlocking { helper.queryProducts(emptyList()) })
        runBlocking { helper.queryProducts(listOf("premium.monthly")) }
        runBlocking { helper.queryProducts(listOf("premium.yearly")) }
        // Each query replaces the cache.
        assertFalse(helper.launchPurchase(activity, "premium.monthly"))
        assertTrue(helper.launchPurchase(activity, "premium.yearly"))
        // After disconnect, a product already in the cache cannot be launched either.
        helper.disconnect()
        assertFalse(helper.launchPurchase(activity, "premium.yearly"))
    }

    @Test
    fun reportedPurchaseIsPostedWithItsBillingPeriod() {
        signIn()
        val (_, client) = connected()
        // Only a test can make the billing stand-in report a purchase: it calls the app's listener.
        val listener = BillingClient::class.java.getDeclaredField("listener")
            .apply { isAccessible = true }.get(client) as PurchasesUpdatedListener
        // Each Purchase is built from JSON carrying one product id and its token. The signature
        // text is not checked by this test.
        val purchases = listOf("premium.yearly" to "tok-y", "premium.monthly" to "tok-m")
            .map { (id, token) -> Purchase("""{"productIds":["$id"],"purchaseToken":"$token"}""", "sig") }
        listener.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), purchases)
        // Posting happens asynchronously after the listener call, so the test waits for both
        // requests to arrive.
        eventually { standIn.api.playPurchases.size == 2 }
        // Compared as a set because the order of posting is not fixed. The period follows the
        // product id: "premium.yearly" gives YEARLY and "premium.monthly" gives MONTHLY.
        assertEquals(
            setOf(PlayPurchaseRequest("premium.yearly", "tok-y", "YEARLY"), PlayPurchaseRequest("premium.monthly", "tok-m", "MONTHLY")),
            standIn.api.playPurchases.toSet(),
        )
    }
}
