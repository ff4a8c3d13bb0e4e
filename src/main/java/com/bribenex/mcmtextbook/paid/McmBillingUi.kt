/*
 * Implements the billing UI hooks: showing the paid-content dialog when content is locked and
 * starting the store purchase flow for the annual subscription. Both read billing state through
 * the application. showPaidContentMsg returns silently if the application is not a
 * BillingProvider, while showPurchaseFlow casts it directly.
 */
package com.bribenex.mcmtextbook.paid

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import pl.mp.library.appbase.billing.BillingClientLifecycle
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.billing.BillingUi
import pl.mp.library.appbase.legacy.LegacyServerInfo
import timber.log.Timber
import unnamed.AppFlavour

class McmBillingUi : BillingUi {

    override fun showPaidContentMsg(activity: AppCompatActivity) {
        if (activity.application !is BillingProvider) return
        // Any dialog already under the same tag is removed first, so two paid dialogs are never
        // stacked.
        activity.supportFragmentManager.findFragmentByTag("paid_dialog")?.also {
            // The removal is committed synchronously, so it has finished before the new dialog is
            // shown under the same tag.
            activity.supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        val login = LegacyServerInfo.get(AppFlavour.serverId)?.login
        // A linked account login leads to the subscription screen; without one the trial-ended
        // screen is shown.
        val screen = if (login != null) PaidDialog.SCREEN_SUBSCRIPTION_SCREEN else PaidDialog.SCREEN_TRIAL_ENDED
        PaidDialog().apply {
            arguments = bundleOf("screen" to screen)
        }.show(activity.supportFragmentManager, "paid_dialog")
    }

    override fun showPurchaseFlow(activity: AppCompatActivity) {
        (activity.application as BillingProvider).billingLifecycle?.apply {
            // Product details of the annual subscription.
            val skuDetails: ProductDetails? = skusWithSkuDetails?.value?.getValue("textbook_annual_subscription")
            // Nothing happens if details for the subscription product are not available.
            skuDetails?.also { productDetails ->
                val offerToken = productDetails.subscriptionOfferDetails?.first()?.offerToken!!
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        // To get an offer token, call [ProductDetails.getSubscriptionOfferDetails()]
                        // for a ProductDetails object.
                        .setOfferToken(offerToken)
                        .build()
                )
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                // Launch billing flow
                val responseCode = launchBillingFlow(activity, billingFlowParams)
                // Only a disconnected service is handled here; other response codes are left to
                // the billing lifecycle.
                if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    Timber.w("BillingClient: SERVICE_DISCONNECTED")
                    // The shared billing lifecycle is cleared and the current screen is left,
                    // rather than retrying the purchase.
                    BillingClientLifecycle.clear()
                    activity.onBackPressed()
                }
            }
        }
    }

}
