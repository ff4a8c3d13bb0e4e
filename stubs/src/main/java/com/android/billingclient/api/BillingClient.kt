// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing; Maven Central
// serves only 9.x, which lacks enablePendingPurchases() and queryPurchaseHistoryAsync). It is not
// the library: it talks to no store. It answers as a store where the user has bought nothing: it
// connects, describes the products of the listing a run or test sets with setStoreListing (all of
// them subscriptions), lists no purchases, and every purchase flow ends with the user not paying.
// Only a test's own call to addTestPurchase puts a purchase in the store.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        // The stand-in store takes no payments, so no purchase is ever pending.
        fun enablePendingPurchases() = this

        fun build() = BillingClient(requireNotNull(listener) { "A purchases listener is required" })
    }

    /** A product as the store lists it: its price as shown and its ISO-8601 billing period, e.g. P1Y. */
    data class Listing(val formattedPrice: String, val billingPeriod: String)

    @Volatile
    private var connected = false

    val isReady: Boolean
        get() = connected

    /**
     * Connecting always succeeds here and never drops, so onBillingServiceDisconnected is never
     * called; the library binds to the Play Store and can fail.
     */
    fun startConnection(listener: BillingClientStateListener) = onMain {
        connected = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = onMain {
        val details = if (!connected) emptyList() else params.productList
            .filter { it.productType == ProductType.SUBS }
            .mapNotNull { product -> listing[product.productId]?.let { ProductDetails(product.productId, it) } }
        listener.onProductDetailsResponse(result(), details)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = onMain {
        val found = if (!connected || params.productType != ProductType.SUBS) emptyList()
            else synchronized(purchases) { purchases.map { Purchase(it.toString()) } }
        listener.onQueryPurchasesResponse(result(), found)
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) = onMain {
        val found = if (!connected || params.productType != ProductType.SUBS) null
            else synchronized(purchases) { purchases.map { PurchaseHistoryRecord(it.toString()) } }
        listener.onPurchaseHistoryResponse(result(), found)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = onMain {
        val purchase = synchronized(purchases) {
            purchases.find { it.getString("purchaseToken") == params.purchaseToken }?.put("acknowledged", true)
        }
        listener.onAcknowledgePurchaseResponse(
            if (connected && purchase == null) BillingResult(BillingResponseCode.ITEM_NOT_OWNED) else result()
        )
    }

    /** Opens the purchase flow; the user leaves it without paying, so the listener hears USER_CANCELED. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return result()
        Log.i(TAG, "Purchase flow for ${params.productDetailsParamsList.map { it.productDetails.productId }} " +
                "in ${activity.localClassName}: closed unpaid")
        onMain { purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    private fun result() =
        BillingResult(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    companion object {
        private const val TAG = "BillingClient"
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @Volatile
        private var listing: Map<String, Listing> = emptyMap()
        private val purchases = mutableListOf<JSONObject>()

        /**
         * The context is ignored; the library needs it to reach the Play Store service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Sets the products the store lists, by product id; products not listed are not found. */
        @JvmStatic
        fun setStoreListing(products: Map<String, Listing>) {
            listing = products.toMap()
        }

        /** For tests only: puts a subscription purchase in the store and returns its purchase token. */
        @JvmStatic
        @JvmOverloads
        fun addTestPurchase(
            productId: String,
            purchaseTime: Long = System.currentTimeMillis(),
            autoRenewing: Boolean = true,
            purchaseState: Int = Purchase.PurchaseState.PURCHASED
        ): String {
            val token = UUID.randomUUID().toString()
            val json = JSONObject()
                .put("productIds", JSONArray().put(productId))
                .put("purchaseTime", purchaseTime)
                .put("purchaseToken", token)
                .put("purchaseState", purchaseState)
                .put("autoRenewing", autoRenewing)
                .put("acknowledged", false)
            synchronized(purchases) { purchases += json }
            return token
        }

        /** For tests only: empties the store's purchases. */
        @JvmStatic
        fun clearTestPurchases() {
            synchronized(purchases) { purchases.clear() }
        }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
