/*
 * Declares the billing screens an app must supply: the purchase flow and the paid-content message.
 */
package pl.mp.library.appbase.billing

import androidx.appcompat.app.AppCompatActivity

interface BillingUi {

    fun showPurchaseFlow(activity: AppCompatActivity)

    fun showPaidContentMsg(activity: AppCompatActivity)
}
