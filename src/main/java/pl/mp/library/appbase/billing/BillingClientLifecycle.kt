/*
 * Keeps one connection to the Play Billing service per process and turns its callbacks into
 * LiveData that the rest of the app reads. Creating the singleton through getInstance starts the
 * connection. When setup succeeds, the subscription's product details and the current and
 * historical subscription purchases are queried and posted to the LiveData fields. New purchases
 * from the billing flow arrive through onPurchasesUpdated and take the same path as queried ones,
 * including acknowledgement. Subscription checks read the posted purchase list and product
 * details, so they return false or null until those queries have delivered.
 */
package pl.mp.library.appbase.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.mp.library.appbase.Utils
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Single source of truth for billing data in the app. Wraps the [BillingClient] connection
 * and the product, purchase and purchase history queries.
 */
class BillingClientLifecycle private constructor(
        private val app: Application
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Latest purchase update event.
     */
    private val purchaseUpdateEvent = MutableLiveData<List<Purchase>>()

    /**
     * Purchases are observable. This list will be updated when the Billing Library
     * detects new or existing purchases. All observers will be notified.
     */
    val purchases = MutableLiveData<List<Purchase>>()

    /**
     * ProductDetails for all known products, keyed by product id.
     */
    val skusWithSkuDetails = MutableLiveData<Map<String, ProductDetails>>()


    /**
     * Latest subscription purchase history records, posted by processHistoryPurchases.
     */
    private val historyPurchases = MutableLiveData<List<PurchaseHistoryRecord>>()

    /**
     * This object is the purchases listener, so results of launchBillingFlow come back through
     * onPurchasesUpdated. Pending purchases are enabled, so purchases that are not yet completed
     * can also appear in the lists.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(app)
            .setListener(this)
            .enablePendingPurchases()
            .build()

    /**
     * The connection starts as soon as the singleton is built, and the setup result comes back to
     * onBillingSetupFinished because this object is also the state listener.
     */
    init {
        billingClient.startConnection(this)
    }

    /**
     * On success both queries are started from a coroutine; each returns at once and posts its
     * results later from its own callback. Any other code is reported to Crashlytics and shown as
     * a long toast, and no retry is made here.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val code = billingResult.responseCode
        Timber.d("onBillingSetupFinished with code: $code")
        if (code == BillingClient.BillingResponseCode.OK) {
            GlobalScope.launch {
                querySkuDetails()
                queryPurchases()
            }
        } else {
            val errorMsg = "BILLING ERROR: $code, ${billingResult.debugMessage}"
            Firebase.crashlytics.recordException(Exception(errorMsg))

            Toast.makeText(app, errorMsg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only logs; nothing here restarts the connection.
     */
    override fun onBillingServiceDisconnected() {
        Timber.d("onBillingServiceDisconnected")
    }

    /**
     *  Queries product details for the textbook subscription and posts them to [skusWithSkuDetails].
     */
    private fun querySkuDetails() {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId(BillingProvider.TEXTBOOK_SKU)
                        .build()
                )
            )
            .build()

        // On a non-OK code the callback returns without posting, so skusWithSkuDetails keeps its
        // previous value (null before the first success). Expiry estimates then fall back to the
        // bare purchase time.
        billingClient.queryProductDetailsAsync(
            params,
            ProductDetailsResponseListener { billingResult, productDetailsList ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return@ProductDetailsResponseListener
                }
                // Keyed by productId, so if an id appears twice in the response, the last entry
                // wins.
                val skuDetailsHashMap = mutableMapOf<String, ProductDetails>()
                productDetailsList.forEach { skuDetails ->
                    skuDetailsHashMap[skuDetails.productId] = skuDetails
                }
                skusWithSkuDetails.postValue(skuDetailsHashMap)
        })
    }
    /**
     * Warns only on failures; an OK result logs nothing.
     */
    private fun logBillingResult(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Timber.w("Billing code: ${billingResult.responseCode}: ${billingResult.debugMessage}")
        }
    }

    /**
     * Skips both queries while the client is not connected. Both queries are asynchronous, and
     * their callbacks may arrive in either order.
     */
    private fun queryPurchases() {
        if(!billingClient.isReady) {
            return
        }

        val paramsPurchases = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        val paramsHistoryPurchases = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        // The list is processed even when the result code is not OK; the code is only logged.
        billingClient.queryPurchasesAsync(paramsPurchases)
        { billingResult, purchaseList ->
            logBillingResult(billingResult)
            Timber.i("Purchases: " + purchaseList.size)
            processPurchases(purchaseList)
        }

        // The history list may be null, and processHistoryPurchases ignores a null list.
        billingClient.queryPurchaseHistoryAsync(paramsHistoryPurchases)
        { billingResult, purchaseList ->
            logBillingResult(billingResult)
            Timber.i("History purchases: " + purchaseList?.size)
            processHistoryPurchases(purchaseList)
        }
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // On a non-OK code, such as a cancelled flow, the purchase lists are left untouched, so
        // observers keep the earlier purchases.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases)
        } else{
            logBillingResult(billingResult)
        }
    }

    /**
     * Posts the purchases and acknowledges those not yet acknowledged.
     */
    private fun processPurchases(purchasesList: List<Purchase>?) {
        // A null list is ignored entirely, while any non-null list, even an empty one, replaces
        // the value of both LiveData fields. postValue delivers later on the main thread, so
        // purchases.value read right after this call may still hold the old list. Each purchase
        // not yet acknowledged gets an acknowledge request.
        purchasesList?.let {
            purchaseUpdateEvent.postValue(it)
            purchases.postValue(it)

            for(p in it) {
                Timber.i(p.originalJson)
                if(!p.isAcknowledged) {
                    acknowledgePurchase(p.purchaseToken)
                }
            }
        }
    }

    private fun processHistoryPurchases(historyList: List<PurchaseHistoryRecord>?) {
        historyList?.let {
            historyPurchases.postValue(it)
            for(r in it) {
                Timber.d(r.originalJson)
            }
        }
    }

    /**
     * Returns the response code of starting the flow, or -1 when the client is not connected. The
     * outcome of the purchase itself arrives later in onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (!billingClient.isReady) {
            Timber.e("BillingClient is not ready")
            return -1
        }
        val responseCode = billingClient.launchBillingFlow(activity, params)
        logBillingResult(responseCode)
        return responseCode.responseCode
    }

    /**
     * The result is only logged, and a failed acknowledgement is not retried here. A later
     * processPurchases pass would request it again while isAcknowledged stays false.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        Timber.d( "acknowledgePurchase")
        val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            logBillingResult( billingResult)
        }
    }

    /**
     * Returns true whenever getPurchase returns a purchase for the id, and false when it returns
     * null.
     */
    fun checkIfPurchased(sku: String): Boolean {
        getPurchase(sku)?.let {
            checkIfSubscriptionActive(it)
            return true
        }
        return false
    }

    /**
     * Picks the newest purchase containing the id by purchaseTime, then tests in order: an
     * auto-renewing purchase is returned whatever its state, otherwise a PURCHASED one is
     * returned, and anything else gives null. Null also covers the case before purchases were
     * first posted. Example: an older auto-renewing purchase and a newer, cancelled, PURCHASED one
     * give the newer one via the second branch.
     */
    fun getPurchase(sku: String): Purchase? {
        var p  = purchases.value?.filter { purchase ->
            purchase.products.contains(sku)
        }?.maxByOrNull { purchase ->
            purchase.purchaseTime
        }

        when {
            p?.isAutoRenewing == true -> {
                Timber.i("Subscription renewable")
                return p
            }
            p?.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                Timber.i("Active cancelled subscription")
                return p
            }
            p == null -> {
                Timber.i("No purchases or Billing not ready yet")
                return null
            }
            else -> {
                Timber.i("Cancelled / refunded subscription")
                return null
            }
        }
    }

    /**
     * True when the estimated expiry lies after now. Without loaded product details the expiry
     * equals the purchase time, so the answer is false.
     */
    private fun checkIfSubscriptionActive(p: Purchase): Boolean {
        val now = System.currentTimeMillis()
        val expiry = getPurchaseExpirationTime(p)

        Timber.d("Purchased: " + Utils.getDateFromMillis(p.purchaseTime))
        Timber.d("Now: " + Utils.getDateFromMillis(now))
        Timber.d("Scheduled end: " +  Utils.getDateFromMillis(expiry))

        return expiry > now
    }

    /**
     * Estimates expiry from the ISO 8601 billing period of the first pricing phase of the first
     * offer, counted from purchaseTime, with a month taken as 31 days and a year as 366. Example:
     * "P1Y" becomes "1Y", so one period is 366 days; a purchase made 400 days ago needs 400/366
     * periods, rounded up to 2, so expiry is purchaseTime plus 732 days. Without details the
     * duration stays 0.
     */
    fun getPurchaseExpirationTime(p: Purchase): Long {

        val pd = skusWithSkuDetails.value?.get(p.products.first())
        var periodDuration: Long = 0
        val period = pd?.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.billingPeriod?.substring(1)
        if (period != null) {
            val periodUnit = period.last().toString()
            val periodValue = period.dropLast(1).toInt()
            Timber.d("Period: $period")

            when (periodUnit) {
                "D" -> periodDuration = TimeUnit.DAYS.toMillis(1)
                "W" -> periodDuration = TimeUnit.DAYS.toMillis(7)
                "M" -> periodDuration = TimeUnit.DAYS.toMillis(31)
                "Y" -> periodDuration = TimeUnit.DAYS.toMillis(366)
            }
            val diff = Date().time - p.purchaseTime
            Timber.d("Purchase date: ${Utils.getDateFromMillis(p.purchaseTime)}")
            val roundUpPeriods = ceil(diff.toDouble() / (periodValue * periodDuration)).roundToInt()
            Timber.d("Periods rounded up: $roundUpPeriods")
            periodDuration *= roundUpPeriods
        }

        val expiryDate = p.purchaseTime + periodDuration
        Timber.i("ExpiryDate: " + Utils.getDateFromMillis(expiryDate))
        // An expiry already in the past is logged and sent to Crashlytics with the purchase JSON,
        // but it is still returned.
        if(expiryDate < Date().time){
            Timber.e("Google Play subscription expired")
            Firebase.crashlytics.log("Purchase data: " + p.originalJson)
            Firebase.crashlytics.recordException(Exception("Store purchase expired"))
        }
        return expiryDate
    }


    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        fun getInstance(app: Application): BillingClientLifecycle =
                INSTANCE ?: synchronized(this) {
                    INSTANCE ?: BillingClientLifecycle(app)
                            .also { INSTANCE = it }
                }

        /**
         * Drops the reference only; the next getInstance creates a new instance, which opens its
         * own connection.
         */
        fun clear() {
            INSTANCE = null
        }
    }

}
