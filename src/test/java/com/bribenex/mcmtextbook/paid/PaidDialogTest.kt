/*
 * Shows PaidDialog on a plain AppCompatActivity, one screen number per test, and checks its texts,
 * visible options and where each button leads. show builds a new dialog from the screen and skip
 * arguments, runs the main looper and returns the dialog's view, so every assertion reads a
 * laid-out view. Access state is set before each show through book, account and purchase, using
 * times offset from now. The last test reaches the subscription screen through AboutActivity's
 * list instead.
 */
package com.bribenex.mcmtextbook.paid

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bribenex.mcmtextbook.AboutActivity
import com.bribenex.mcmtextbook.McmPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.mcmaster.R

@RunWith(RobolectricTestRunner::class)
class PaidDialogTest {
    /**
     * Read once per test instance. Every time given to book, account and purchase is an offset
     * from it in DAY units.
     */
    private val now = System.currentTimeMillis()
    private lateinit var host: ActivityController<AppCompatActivity>
    private lateinit var dialog: PaidDialog

    @Before
    fun setUp() {
        resetAccess()
        billing()
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    }

    @After
    fun tearDown() = cleanUpAccess()

    /**
     * dialog is replaced on every call, so isAdded and requireDialog always refer to the last
     * dialog shown.
     */
    private fun show(screen: Int, skip: Boolean = false): View {
        dialog = PaidDialog().apply { arguments = bundleOf("screen" to screen, "skip" to skip) }
        dialog.show(host.get().supportFragmentManager, "paid_dialog")
        idle()
        return dialog.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Idles after the click so that a dismissal, navigation or recreation has happened before the
     * next assertion.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun firstRunRegistersAndContinuesWithoutLeaving() {
        book(now - 8 * DAY)
        val view = show(1)
        view.click(R.id.btn_register)
        assertEquals("https://www.publisher.example/konto/rejestracja/krok-1?lng=en&client=android&version=7",
            shadowOf(host.get()).nextStartedActivity.dataString)
        // Continue dismisses the dialog but leaves the host running, unlike cancelling on screen
        // 2.
        view.click(R.id.btn_continue)
        assertFalse(dialog.isAdded)
        assertFalse(host.get().isFinishing)
    }

    @Test
    fun trialEndedSubscribesUnpaidAndLeavesOnDismissal() {
        book(now - 8 * DAY)
        McmPref.license_daysAfterActivation = 20
        val view = show(2)
        assertEquals("Your free trial of 2 weeks has ended. Subscribe to keep reading the full textbook.", view.text(R.id.tv_expire_date))
        // The trial-ended screen offers no way to put off the decision.
        assertFalse(view.shown(R.id.tv_remind_later))
        // The purchase goes through the billing client, which logs the flow as closed unpaid, so
        // no purchase is recorded.
        view.click(R.id.btn_subscribe)
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg.contains("closed unpaid") })
        assertTrue(app.billingLifecycle.purchases.value!!.isEmpty())
        // Cancelling this screen finishes the host activity.
        dialog.requireDialog().cancel()
        idle()
        assertTrue(host.get().isFinishing)
    }

    @Test
    fun noAccountLogsInThenChecksSubscriptionAndRecreates() {
        book(now - DAY)
        val view = show(3)
        assertEquals(app.getString(R.string.registraion_pre_existing_accounts), view.text(R.id.tv_expire_date))
        assertTrue(view.shown(R.id.tv_remind_later))
        view.click(R.id.btn_login)
        val login = shadowOf(host.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val before = host.get()
        // Hands the host RESULT_OK for the login intent, as LoginActivity would on success, which
        // leads the host to run SubscrInfoWorker.
        shadowOf(before).receiveResult(login, Activity.RESULT_OK, null)
        idle()
        // Work is looked up by the worker's class name as its tag. The wait passes only when
        // exactly one run has succeeded.
        val work = { WorkManager.getInstance(app).getWorkInfosByTag(SubscrInfoWorker::class.java.name).get() }
        waitFor { work().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        assertFalse(dialog.isAdded)
        // After the check the dialog is gone and the host has been recreated, so host.get()
        // returns a new activity.
        assertNotSame(before, host.get())
    }

    @Test
    fun subscriptionReminderShowsExpiryAndPrice() {
        val expiry = now + 10 * DAY
        account(expiry)
        // The expected date is built with ContentAccessUtils, so the test does not depend on the
        // date format.
        var view = show(4, skip = true)
        val date = ContentAccessUtils().getExpirationDateString(app)
        assertEquals("Your subscription expires on $date.", view.text(R.id.tv_expire_date))
        assertEquals("Extend your subscription for $9.99 a year.", view.text(R.id.tv_price_text))
        assertTrue(view.shown(R.id.tv_remind_later))
        view.click(R.id.tv_remind_later)
        assertFalse(dialog.isAdded)
        // Clearing AppData.legacyServer drops the account and leaves only the book time. The same
        // screen then uses the expired and renew wording and hides remind-later.
        AppData.legacyServer.clear()
        book(now - 8 * DAY)
        view = show(4)
        assertEquals("Your subscription expired on .", view.text(R.id.tv_expire_date))
        assertEquals("Renew your subscription for $9.99 a year.", view.text(R.id.tv_price_text))
        assertFalse(view.shown(R.id.tv_remind_later))
    }

    @Test
    fun subscriptionScreenLogsOutOrCombinesAccess() {
        book(now - 8 * DAY)
        account(now - DAY)
        lateinit var about: AboutActivity
        // Creates AboutActivity, scrolls to row 9 and lays the list out on a 1000 × 3000 area so
        // that row has a view holder. It then clicks the row and returns the fragment placed in
        // frame_fragment.
        fun subscriptionScreen(): View {
            about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
            val list = about.findViewById<RecyclerView>(R.id.recycler_view)
            list.scrollToPosition(9)
            list.measure(0, 0)
            list.layout(0, 0, 1000, 3000)
            list.findViewHolderForAdapterPosition(9)!!.itemView.performClick()
            idle()
            return about.supportFragmentManager.findFragmentById(R.id.frame_fragment)!!.requireView()
        }
        var view = subscriptionScreen()
        assertEquals("Logout ($LOGIN)", view.text(R.id.mp_action))
        // Logging out removes the entry stored under "78". The view is fetched again because the
        // fragment now shows Login.
        view.click(R.id.mp_action)
        assertNull(LegacyServerInfo.get("78"))
        view = about.supportFragmentManager.findFragmentById(R.id.frame_fragment)!!.requireView()
        assertEquals("Login", view.text(R.id.mp_action))
        // With a purchase as well, the action reads Combine access and opens PaidDialog on screen
        // 3 with skip set.
        purchase(now - DAY)
        view = subscriptionScreen()
        assertEquals("Combine access", view.text(R.id.mp_action))
        view.click(R.id.mp_action)
        val combine = about.supportFragmentManager.findFragmentByTag("paid_dialog") as PaidDialog
        assertEquals(3, combine.screenParam)
        assertTrue(combine.skipParam)
    }
}
