// Stand-ins for Google Play Billing's Purchase and PurchaseHistoryRecord (see BillingClient.kt):
// a purchase as the stand-in store keeps it, read from its JSON.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Takes no signature, unlike the library's Purchase(json, signature).
 */
class Purchase(val originalJson: String) {

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)

    val products: List<String>
        get() = json.getJSONArray("productIds").let { ids -> List(ids.length()) { ids.getString(it) } }
    val purchaseTime: Long
        get() = json.getLong("purchaseTime")
    val purchaseToken: String
        get() = json.getString("purchaseToken")
    val purchaseState: Int
        get() = json.getInt("purchaseState")
    val isAutoRenewing: Boolean
        get() = json.getBoolean("autoRenewing")
    val isAcknowledged: Boolean
        get() = json.getBoolean("acknowledged")
}

class PurchaseHistoryRecord(val originalJson: String)
