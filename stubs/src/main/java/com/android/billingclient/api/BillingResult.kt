// Stand-in for Google Play Billing's BillingResult (see BillingClient.kt): a response code and a
// debug message.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
