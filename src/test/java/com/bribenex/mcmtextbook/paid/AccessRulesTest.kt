/*
 * Checks how ContentAccessUtils and the app turn a Play purchase, a linked account, a promo code
 * and the book's trial into one access type, and what follows from it: the type's name and expiry,
 * eligibility, the account action and reminder timing. Each test starts from resetAccess, ends
 * with cleanUpAccess, and builds its state with the fixture's book, code, account and purchase
 * helpers. Every time is an offset from one now, taken when the test instance is created.
 */
package com.bribenex.mcmtextbook.paid

import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.paid.ContentAccessUtils.Companion.ACTION_COMBINE
import com.bribenex.mcmtextbook.paid.ContentAccessUtils.Companion.ACTION_LOGIN
import com.bribenex.mcmtextbook.paid.ContentAccessUtils.Companion.ACTION_LOGOUT
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.book.data.BookPref

@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    private val access = ContentAccessUtils()
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() = resetAccess()

    @After
    fun tearDown() = cleanUpAccess()

    @Test
    fun appStartSetsAccessPropertyAndInfoWorkerOnlyForIap() {
        val property = { FirebaseAnalytics.getInstance(app).userProperties["contentAccess"] }
        val infoWork = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("subscr_info").get() }
        // Calling onCreate again reruns startup on the same application. For a trial it queues no
        // subscr_info work. After the purchase it sets IAP and enqueues exactly one subscr_info
        // run.
        app.onCreate()
        assertEquals("mp_trial", property())
        assertTrue(infoWork().isEmpty())
        purchase(now - DAY)
        app.onCreate()
        assertEquals("IAP", property())
        assertEquals(WorkInfo.State.ENQUEUED, infoWork().single().state)
    }

    @Test
    fun accessTypesInPriorityWithNameAndExpiry() {
        fun check(type: String, name: String, expiry: Long) {
            assertEquals(type, access.findAccessType(app))
            assertEquals(name, access.getAccessTypeName(app))
            assertEquals(expiry, access.getExpirationDate(app))
        }
        // All sources are set up at once, and each step removes the one that won, so the expected
        // order is IAP, mp_login, mp_code, mp_trial, none.
        book(now - DAY)
        code("2099-01-01")
        account(now + 30 * DAY)
        purchase(now - 400 * DAY)
        // A yearly subscription bought 400 days ago runs to the end of its second year, later
        // than the account.
        check("IAP", "Google Play Store", now - 400 * DAY + 2 * 366 * DAY)
        BillingClient.clearTestPurchases()
        billing()
        // The account's expiry is saved in seconds, so now + 30 days is cut to whole seconds
        // before the comparison.
        check("mp_login", "Linked to: $LOGIN", (now + 30 * DAY) / 1000 * 1000)
        AppData.legacyServer.clear()
        // SimpleDateFormat parses in the default time zone, so the expected expiry is local
        // midnight at the start of that day.
        check("mp_code", "Promo code", SimpleDateFormat("yyyy-MM-dd").parse("2099-01-01")!!.time)
        assertEquals("January 01, 2099", access.getExpirationDateString(app))
        AppData.codeLicense.clear()
        // A book first opened one day ago, with a 7-day trial, leaves six days, so the expiry is
        // now + 6 days.
        check("mp_trial", "Trial", now - DAY + 7 * DAY)
        BookPref.bookCollection.clear()
        book(now - 8 * DAY)
        check("none", "Restricted access", 0)
        assertEquals("", access.getExpirationDateString(app))
    }

    @Test
    fun userEligibleFollowsTheRemoteFlag() {
        // Once the trial is over, eligibility follows the subscription flag: turning it off lets
        // the user in, and with it on, a valid account does.
        book(now - 8 * DAY)
        assertFalse(app.userEligible("78"))
        subscriptions(false)
        assertTrue(app.userEligible("78"))
        subscriptions(true)
        account(now + DAY)
        assertTrue(app.userEligible("78"))
    }

    @Test
    fun accountActionFollowsAccessAndLogin() {
        val action = { access.getMpAction(app) }
        // A trial with no account gives ACTION_LOGIN. An expired account gives 0 during the trial
        // and ACTION_LOGOUT after it. An account with an empty token gives 0. A purchase with no
        // account gives ACTION_COMBINE.
        book(now - DAY)
        assertEquals(ACTION_LOGIN, action())
        account(now - DAY)
        assertEquals(0, action())
        BookPref.bookCollection.clear()
        book(now - 8 * DAY)
        assertEquals(ACTION_LOGOUT, action())
        account(now + DAY, token = "")
        assertEquals(0, action())
        AppData.legacyServer.clear()
        assertEquals(ACTION_LOGIN, action())
        purchase(now - DAY)
        assertEquals(ACTION_COMBINE, action())
        account(now - DAY)
        assertEquals(ACTION_LOGOUT, action())
    }

    @Test
    fun reminderStepsAndDueReminder() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val hour = DAY / 24
        // An account with no book schedules nothing. The extra hour keeps each remaining time just
        // past a whole number of days.
        account(now + 20 * DAY + hour)
        access.showReminderIfApplicable(activity)
        assertEquals(0L, McmPref.reminderNextDate)
        book(now - DAY)
        // Days left map to days until the next reminder: 20 gives 6, 10 gives 3, 5 gives 2, and 2
        // gives 1.
        for ((days, wait) in listOf(20 to 6, 10 to 3, 5 to 2, 2 to 1)) {
            McmPref.reminderNextDate = 0
            account(now + days * DAY + hour)
            access.showReminderIfApplicable(activity)
            assertEquals(wait.toDouble(), (McmPref.reminderNextDate - now) / DAY.toDouble(), 0.01)
        }
        // A next date in the past makes the reminder due. It shows PaidDialog under the tag
        // paid_dialog and, with two days left from the last loop step, moves the next date one day
        // on.
        McmPref.reminderNextDate = now - 1
        access.showReminderIfApplicable(activity)
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("paid_dialog") as PaidDialog
        assertEquals(4, dialog.screenParam)
        assertTrue(dialog.skipParam)
        assertEquals(1.0, (McmPref.reminderNextDate - now) / DAY.toDouble(), 0.01)
        // A Play subscriber without an account hears about combining access a week later.
        AppData.legacyServer.clear()
        McmPref.reminderNextDate = 0
        purchase(now - DAY)
        access.showReminderIfApplicable(activity)
        assertEquals(7.0, (McmPref.reminderNextDate - now) / DAY.toDouble(), 0.01)
    }

    @Test
    fun billingLifecycleOnTheStandIn() {
        var billing = billing()
        val offer = billing.skusWithSkuDetails.value!!.getValue(SKU).subscriptionOfferDetails!!.first()
        assertEquals("$9.99", offer.pricingPhases.pricingPhaseList.first().formattedPrice)
        assertTrue(billing.purchases.value!!.isEmpty())
        assertNull(billing.getPurchase(SKU))
        assertFalse(billing.checkIfPurchased(SKU))
        val bought = now - 400 * DAY
        purchase(bought)
        billing = billing()
        val purchase = billing.getPurchase(SKU)!!
        assertTrue(purchase.isAcknowledged)
        assertTrue(billing.checkIfPurchased(SKU))
        // For a yearly listing, a purchase 400 days old is expected to end after 2 × 366 days,
        // about 332 days from now.
        assertEquals(bought + 2 * 366 * DAY, billing.getPurchaseExpirationTime(purchase))
        BillingClient.setStoreListing(mapOf(SKU to BillingClient.Listing("$1.99", "P1M")))
        billing = billing()
        // For a monthly listing of 31 days: 400 / 31 ≈ 12.9, so 13 periods are expected, ending
        // three days after now.
        assertEquals(bought + 13 * 31 * DAY, billing.getPurchaseExpirationTime(purchase))
        BillingClient.clearTestPurchases()
        // A purchase in state 2 that does not auto-renew is not returned by getPurchase.
        BillingClient.addTestPurchase(SKU, bought, autoRenewing = false, purchaseState = 2)
        assertNull(billing().getPurchase(SKU))
    }
}
