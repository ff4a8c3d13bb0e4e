/*
 * Maps app content codes to Play subscription ids and answers, through BillingClientLifecycle,
 * whether the user holds a purchase for them. Implementers supply the billing wrapper, the
 * subscription id list and the billing UI, and the default methods only delegate. The companion
 * also builds the Play subscription-management intent and reads month counts from ISO 8601
 * periods.
 */
package pl.mp.library.appbase.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.regex.Pattern

/**
 * Gives access to the app's billing wrapper, the billing UI and subscription checks.
 */
interface BillingProvider {

    /**
     * The Google Play Billing Library's wrapper, or null when not available.
     */
    val billingLifecycle: BillingClientLifecycle?

    val skuSubsList: List<String>

    val billingUi: BillingUi

    fun userEligible(name: String): Boolean {
        return checkIfPurchased(name)
    }

    /**
     * A name missing from SKU_MAPPING falls back to an empty id, and a null billingLifecycle gives
     * false.
     */
    fun checkIfPurchased(name: String): Boolean {
        val sku = SKU_MAPPING[name] ?: ""
        return billingLifecycle?.checkIfPurchased(sku) == true
    }

    companion object {
        const val TEXTBOOK_SKU = "textbook_annual_subscription"
        const val MCM_CODE = "31"
        const val MCM_SAE_CODE = "78"


        const val RESTRICTION_TYPE_NONE = 0
        const val RESTRICTION_TYPE_PAID_CONTENT = 1
        const val RESTRICTION_TYPE_APP_TRIAL = 2
        const val RESTRICTION_TYPE_FREE_CONTENT = 3
        const val RESTRICTION_TYPE_REGISTERED = 4

        private const val PERIOD_REGEX = "^P((\\d+)Y)?((\\d+)M)?"


        /**
         * Both codes map to the same subscription id.
         */
        val SKU_MAPPING = mapOf(
            MCM_CODE to TEXTBOOK_SKU,
            MCM_SAE_CODE to TEXTBOOK_SKU
        )


        /**
         * Opens the Play Store subscription-management page for the given product and this app's
         * package.
         */
        fun getStoreIntent(ctx: Context, productId: String): Intent {
            return Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/account/subscriptions?" +
                        "sku=$productId&" +
                        "package=${ctx.packageName}"
                )
            )
        }

        /**
         * Adds 12 months per year to the months, ignoring weeks and days. The pattern is anchored
         * at the start, so at most one match is found. Examples: "P1Y6M" gives 18, "P2Y" gives 24,
         * and "P1W" matches only "P" and gives 0.
         */
        fun getMonthsFromDuration(duration: String): Int {
            var months = 0
            val pattern = Pattern.compile(PERIOD_REGEX)
            val matcher = pattern.matcher(duration)
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    months += (matcher.group(2)?.toInt() ?: 0) * 12
                }
                if (matcher.group(3) != null) {
                    months += (matcher.group(4)?.toInt() ?: 0) * 1
                }
            }
            return months
        }
    }
}
