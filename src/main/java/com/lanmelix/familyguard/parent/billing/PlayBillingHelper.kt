package com.lanmelix.familyguard.parent.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.lanmelix.familyguard.parent.net.ParentApiClient
import com.lanmelix.familyguard.parent.net.PlayPurchaseRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Wrapper leger autour de Google Play Billing.
 *
 * Roles :
 *   - Connexion au BillingClient
 *   - Query products (abonnements) sur les product IDs Play Console
 *   - Launch du purchase flow (overlay Google Play Store)
 *   - Reception des purchases via PurchasesUpdatedListener
 *   - Post du purchaseToken cote API
 *
 * Cycle de vie :
 *   1. PlayBillingHelper(context).connect(onReady)
 *   2. queryProducts(ids) -> liste de ProductDetails
 *   3. launchPurchase(activity, productId)
 *   4. Le listener reçoit le purchase et l'envoie a l'API pour verification
 *   5. disconnect() au onDestroy
 *
 * NB : un seul PurchasesUpdatedListener par helper. Le caller doit
 *      s'assurer qu'une unique instance vit pour la session Activity.
 */
class PlayBillingHelper(private val context: Context) {

    private companion object { const val TAG = "PlayBillingHelper" }

    private var client: BillingClient? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and IO suits the network
     * calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var detailsCache: Map<String, ProductDetails> = emptyMap()

    /** Connecte le client. `onReady` est appele une fois le setup
      * termine avec succes. */
    fun connect(onReady: (BillingClient) -> Unit) {
        // Cancelled or failed flows are dropped here, and a null purchase list yields nothing.
        val listener = PurchasesUpdatedListener { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@PurchasesUpdatedListener
            purchases?.forEach { handlePurchase(it) }
        }
        val pending = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        val c = BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases(pending)
            .build()
        // Stored before setup finishes, so later calls see a client even if setup fails.
        client = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // onReady runs only on an OK setup result; on any other result nothing is called.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) onReady(c)
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Recupere les ProductDetails (abonnements) pour les IDs Play Console fournis
      * et les met en cache pour launchPurchase(). */
    suspend fun queryProducts(productIds: List<String>): List<ProductDetails> {
        val c = client ?: return emptyList()
        // An empty ID list returns at once without querying.
        if (productIds.isEmpty()) return emptyList()
        val query = QueryProductDetailsParams.newBuilder().setProductList(
            productIds.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
        ).build()
        val deferred = CompletableDeferred<List<ProductDetails>>()
        // The result code is ignored, and each call replaces the whole cache. Querying ["a"] and
        // then ["b"] leaves only "b" launchable.
        c.queryProductDetailsAsync(query) { _, details ->
            detailsCache = details.associateBy { it.productId }
            deferred.complete(details)
        }
        // Suspends until the query callback completes the deferred.
        return deferred.await()
    }

    /** Lance le flux d'achat pour le produit `productId` (doit etre en cache).
      * Retourne true si le flux a pu etre ouvert. Le resultat asynchrone
      * arrive via PurchasesUpdatedListener -> handlePurchase(). */
    fun launchPurchase(activity: Activity, productId: String): Boolean {
        val c = client ?: run {
            Log.w(TAG, "launchPurchase($productId): BillingClient not connected.")
            return false
        }
        val pd = detailsCache[productId] ?: run {
            Log.w(TAG, "launchPurchase($productId): product not in cache.")
            return false
        }
        // Only the first offer's token is used, even when several offers exist.
        val offer = pd.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: run {
            Log.w(TAG, "launchPurchase($productId): no subscription offer token.")
            return false
        }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(pd)
                    .setOfferToken(offer)
                    .build()
            )
        ).build()
        val r = c.launchBillingFlow(activity, params)
        // True only means the flow opened. The outcome arrives later through the listener.
        return r.responseCode == BillingClient.BillingResponseCode.OK
    }

    /** Traite un Purchase : envoie la purchaseToken au backend. */
    private fun handlePurchase(p: Purchase) {
        // Only the first product of a purchase is reported.
        val productId = p.products.firstOrNull() ?: return
        val token = p.purchaseToken
        // "x.yearly" maps to YEARLY. Any other ID, including one with no suffix, maps to MONTHLY.
        val plan = if (productId.endsWith(".yearly")) "YEARLY" else "MONTHLY"
        scope.launch {
            // Any failure of the API call is caught and discarded, with no retry.
            runCatching {
                val api = ParentApiClient(context).subs
                api.verifyPlayPurchase(PlayPurchaseRequest(productId, token, plan))
            }
        }
    }

    fun disconnect() {
        client?.endConnection()
        // After clearing, queryProducts returns an empty list and launchPurchase returns false.
        client = null
    }
}
