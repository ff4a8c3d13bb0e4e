/*
 * Works out which kind of paid access the user currently has and derives from it what the app
 * shows or decides about paid content. findAccessType is called afresh by the other methods. Each
 * result therefore reflects the store purchase, account licence, promo-code licence and trial
 * state at the time of the call. getExpirationDate and its per-type helper turn the access type
 * into a millisecond timestamp. That timestamp feeds the formatted date, the eligibility check and
 * reminder scheduling. showReminderIfApplicable keeps its schedule in McmPref.reminderNextDate,
 * which persists between calls; 0 there means nothing is scheduled.
 */
package com.bribenex.mcmtextbook.paid

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.bribenex.mcmtextbook.McMasterApp
import com.bribenex.mcmtextbook.McmPref
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.auth.LicenseResponse
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.custom.Analytics
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.book.data.BookInfo
import timber.log.Timber
import unnamed.AppFlavour

class ContentAccessUtils {
    companion object {
        /**
         * Key under which the access type string is reported as an analytics user property.
         */
        const val CONTENT_ACCESS: String = "contentAccess"

        /**
         * Result codes returned by getMpAction, where 0 means no action is suggested.
         */
        const val ACTION_LOGIN: Int = 1
        const val ACTION_LOGOUT: Int = 2
        const val ACTION_COMBINE: Int = 3

        /**
         * The type strings, not the enum constants, are what the methods compare and return.
         */
        enum class AccessType(val type: String) {
            NONE("none"), IAP("IAP"), IAP_CODE("IAP_code"),
            MP_LOGIN("mp_login"), MP_TRIAL("mp_trial"), MP_CODE("mp_code")
        }
    }

    /**
     * Available access types - first match is used
     * active subscription, mp.pl account, mp.pl code, trial, none
     */
    fun findAccessType(ctx: Context): String {
        // Sources are appended in priority order, so the first entry is the highest-ranking access
        // the user holds; for example, a user with a valid promo-code licence and an unfinished
        // trial gets "mp_code".
        val availableAccess = mutableListOf<String>()
        if ((ctx.applicationContext as McMasterApp).checkIfPurchased("78")) {
            availableAccess.add(AccessType.IAP.type)
        }

        val legacyServerInfo = LegacyServerInfo.get(AppFlavour.serverId)
        if (legacyServerInfo != null && legacyServerInfo.isLicenseValid()) {
            availableAccess.add(AccessType.MP_LOGIN.type)
        }
        val licenseResponse = LicenseResponse.get()
        if (licenseResponse != null && licenseResponse.isLicenseValid) {
            availableAccess.add(AccessType.MP_CODE.type)
        }
        if (!BookInfo.isTrialEnded(AppFlavour.book.id)) {
            availableAccess.add(AccessType.MP_TRIAL.type)
        }
        // NONE is appended unconditionally and no type string is empty, so first always finds an
        // element and simply returns the first one added.
        availableAccess.add(AccessType.NONE.type)

        return availableAccess.first { it.isNotEmpty() }
    }

    /**
     * For Analytics
     */
    fun setUserProperty(ctx: Context) {
        Analytics.get(ctx).setUserProperty(CONTENT_ACCESS, findAccessType(ctx))
    }

    fun getAccessTypeName(context: Context): String {
        val access = findAccessType(context)
        // Both store types share one label; the account label falls back to "-" if the server info
        // cannot be read at this point.
        return if (access == AccessType.IAP.type || access == AccessType.IAP_CODE.type) {
            "Google Play Store"
        } else if (access == AccessType.MP_LOGIN.type) {
            "Linked to: ${LegacyServerInfo.get(AppFlavour.serverId)?.login ?: "-"}"
        } else if (access == AccessType.MP_CODE.type) {
            "Promo code"
        } else if (access == AccessType.MP_TRIAL.type) {
            "Trial"
        } else if (access == AccessType.NONE.type) {
            "Restricted access"
        } else {
            "-"
        }
    }

    /**
     * Expiration date depends on access type
     */
    fun getExpirationDate(context: Context): Long {
        val access = findAccessType(context)
        // For example, if no store purchase is found the subscription side yields 0, so the
        // account licence date is returned unchanged.
        val expDate: Long = if (listOf(AccessType.IAP.type, AccessType.MP_LOGIN.type).contains(access)) {
            // Checks both the account licence and the subscription, the later date is used
            maxOf(
                getExpirationDateByAccessType(context, AccessType.MP_LOGIN.type),
                getExpirationDateByAccessType(context, AccessType.IAP.type)
            )
        } else {
            getExpirationDateByAccessType(context, access)
        }
        return expDate
    }

    /**
     * Returns expiration date for the given access type - 0 is returned if date cannot be obtained
     */
    private fun getExpirationDateByAccessType(context: Context, access: String): Long {
        // Stays 0 when a source has nothing, and callers treat 0 as no known expiry.
        var expDate: Long = 0
        if (access == AccessType.IAP.type || access == AccessType.IAP_CODE.type) {
            val billingLifecycle = (context.applicationContext as BillingProvider).billingLifecycle
            if (billingLifecycle != null) {
                // Only the annual subscription product is looked up; a missing billing lifecycle
                // or purchase leaves the result at 0.
                billingLifecycle.getPurchase("textbook_annual_subscription")?.also {
                    expDate = billingLifecycle.getPurchaseExpirationTime(it)
                }
            }
        } else if (access == AccessType.MP_LOGIN.type) {
            // With the debug flag set, the account licence date is replaced by the trial end plus
            // the book's trial length instead of the server value.
            expDate = if (AppData.showDebug) {
                BookInfo.getTrialEndDate(AppFlavour.book.id) + AppFlavour.book.config.timeTrial
            } else {
                LegacyServerInfo.get(AppFlavour.serverId)?.getLicenseExpirationTime() ?: expDate
            }
        } else if (access == AccessType.MP_CODE.type) {
            expDate = LicenseResponse.get()?.dateInMillis ?: expDate
        } else if (access == AccessType.MP_TRIAL.type) {
            expDate = BookInfo.getTrialEndDate(AppFlavour.book.id)
        }
        return expDate
    }

    fun getExpirationDateString(ctx: Context): String {
        val expirationDate = getExpirationDate(ctx)
        // An expiry of 0 is shown as empty text rather than formatted as a date.
        return if (expirationDate == 0L) {
            ""
        } else {
            // The pattern gives the full English month name, a two-digit day and a four-digit year
            // whatever the device locale.
            val format = SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH)
            format.format(Date(expirationDate))
        }
    }

    fun userEligible(ctx: Context): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // While the remote flag is off every user is eligible; once it is on, an expiry of 0 or
        // one in the past makes the user ineligible.
        return !remoteConfig.getBoolean("android_enable_subscription") ||
                getExpirationDate(ctx) > Date().time
    }

    /**
     * Periodic updates of IAP (Play Billing) content access info
     */
    fun addInfoWorker(context: Context) {
        // Only store-based access gets periodic refreshes; other access types return without
        // scheduling anything.
        if (!listOf(AccessType.IAP.type, AccessType.IAP_CODE.type).contains(findAccessType(context))) return
        SubscrInfoWorker.addPeriodicUpdates(context)
    }

    fun showReminderIfApplicable(ctx: AppCompatActivity) {
        val expirationDate = getExpirationDate(ctx)
        // show reminder only if book was downloaded before
        if (!BookInfo.checkIfBookWasDownloaded(AppFlavour.book.id) || McmPref.reminderNextDate > expirationDate) return

        var screen: Int // PaidDialog screen
        val access = findAccessType(ctx)
        // Account and code licences use screen 4; store subscriptions use screen 3, but only while
        // no account login is linked.
        if (access == AccessType.MP_CODE.type || access == AccessType.MP_LOGIN.type) {
            screen = 4
        } else if (access == AccessType.IAP_CODE.type || access == AccessType.IAP.type) {
            if (LegacyServerInfo.get()?.login?.isNotEmpty() == true) return
            screen = 3
        } else return // reminder is not applicable

        if (McmPref.reminderNextDate == 0L) { // first time
            if (screen != 3) {
                if (screen != 4) return
                // toDays truncates toward zero. With 20 days left the next date is now plus 6
                // days, which is 14 days before the end. With 10 days left it is now plus 3 days,
                // and with 5 days left now plus 2. With 3 or fewer days, or an expiry already
                // past, it is now plus 1 day.
                val numberOfDays = TimeUnit.MILLISECONDS.toDays(expirationDate - Date().time)
                McmPref.reminderNextDate =
                    if (numberOfDays > 14) // first: 14 days before ending
                        Date().time + TimeUnit.DAYS.toMillis(numberOfDays - 14)
                    else if (numberOfDays > 7) // second: 7 days
                        Date().time + TimeUnit.DAYS.toMillis(numberOfDays - 7)
                    else if (numberOfDays > 3) // then: 3 days
                        Date().time + TimeUnit.DAYS.toMillis(numberOfDays - 3)
                    else // finally: next day
                        Date().time + TimeUnit.DAYS.toMillis(1)
            } else { // first: 7 days from now
                // Store subscribers get a fixed seven-day interval that does not depend on the
                // expiry.
                McmPref.reminderNextDate =
                    Date().time + TimeUnit.DAYS.toMillis(7)
            }
        } else { // reminder can be shown
            // Nothing changes until the scheduled time has passed; until then the log below
            // reports the pending date.
            if (McmPref.reminderNextDate < Date().time) {
                PaidDialog().apply {
                    arguments = bundleOf("screen" to screen, "skip" to true)
                }.show(ctx.supportFragmentManager, "paid_dialog")
                // Resetting to 0 makes the recursive call take the first-time branch, which stores
                // a new future date and returns without recursing again.
                McmPref.reminderNextDate = 0 // reset
                showReminderIfApplicable(ctx) // schedule the next reminder after reset
                return
            }
        }

        Timber.i("Next reminder: ${Utils.DATE_FORMAT.format(Date(McmPref.reminderNextDate))}")
    }

    /**
     * Returns what user should do next, based on his current access type and whether he is logged in:
     * ACTION_LOGIN, ACTION_LOGOUT, ACTION_COMBINE or 0 for nothing.
     */
    fun getMpAction(ctx: Context): Int {
        var actionType = 0 // nothing
        // A user counts as new when the stored server info or its token is missing or empty.
        val newUser = LegacyServerInfo.get()?.token.isNullOrEmpty()
        // Logged-in account or code users are offered logout, and trial users login only when not
        // logged in. Users without access get login or logout. Store subscribers are offered
        // combining with an account when not logged in, otherwise logout.
        when (findAccessType(ctx)) {
            AccessType.MP_LOGIN.type,
            AccessType.MP_CODE.type -> {
                actionType = if (!newUser) ACTION_LOGOUT else 0
            }
            AccessType.MP_TRIAL.type -> {
                actionType = if (newUser) ACTION_LOGIN else 0
            }
            AccessType.NONE.type -> {
                actionType = if (newUser) ACTION_LOGIN else ACTION_LOGOUT
            }
            AccessType.IAP.type,
            AccessType.IAP_CODE.type -> {
                actionType = if (newUser) ACTION_COMBINE else ACTION_LOGOUT
            }
        }
        return actionType
    }
}
