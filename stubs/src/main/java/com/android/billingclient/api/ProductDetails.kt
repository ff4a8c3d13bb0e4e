// Stand-in for Google Play Billing's ProductDetails (see BillingClient.kt): a subscription from the
// stand-in store's listing, with one offer of one pricing phase.
package com.android.billingclient.api

class ProductDetails internal constructor(val productId: String, listing: BillingClient.Listing) {

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = listOf(
        SubscriptionOfferDetails("$productId:base", PricingPhases(listOf(PricingPhase(listing.formattedPrice, listing.billingPeriod))))
    )

    class SubscriptionOfferDetails internal constructor(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(val formattedPrice: String, val billingPeriod: String)
}
