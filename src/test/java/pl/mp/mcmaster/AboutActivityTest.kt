/*
 * Taps through AboutActivity under Robolectric on a 400 by 1200 dp screen, where rows() sees all
 * eleven options as laid-out children. AppData, McmPref and BookPref are cleared before and after
 * each test because those preference objects keep their state. Helpers start the activity, idle
 * the main looper for 50 ms after each action, tap a row by its text, press the toolbar's home
 * button and read the next started activity. The tests cover links, the terms sheet, the debug
 * toggle, recreation of the screen, and subscriptions linked to an account or bought in the store.
 */
package pl.mp.mcmaster

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.bribenex.mcmtextbook.AboutActivity
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.paid.LoginActivity
import com.bribenex.mcmtextbook.paid.PaidDialog
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.mp.library.appbase.billing.BillingClientLifecycle
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.book.data.BookPref

/** Issue 6: the About screens as the user taps through them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class AboutActivityTest {
    /**
     * A getter, so each use fetches the application context from the provider again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    @After
    fun clearPrefs() = listOf(AppData, McmPref, BookPref).forEach { it.clear() }

    /**
     * Advances the main looper by 50 ms so that work posted by the last action runs before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * setup takes the activity through create, start and resume before the looper is idled.
     */
    private fun start(): AboutActivity = Robolectric.buildActivity(AboutActivity::class.java).setup().get().also { idle() }

    private fun AboutActivity.rows() = findViewById<RecyclerView>(R.id.recycler_view).children.toList()

    /**
     * single fails the test if no row, or more than one row, shows the option text.
     */
    private fun AboutActivity.tap(option: String) =
        rows().single { it.findViewById<TextView>(android.R.id.text1).text == option }.performClick().also { idle() }

    private fun AboutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The toolbar is expected to hold exactly one ImageButton, the home button; single fails
     * otherwise.
     */
    private fun AboutActivity.home() =
        findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick().also { idle() }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the following one.
     */
    private fun AboutActivity.next(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun optionsInOrderOpenTheirLinksAndTheTermsSheet() {
        val a = start()
        assertEquals(listOf("About the McMaster Textbook South Asian Edition", "Message from the editors in chief",
            "Contributors", "Supporters", "GRADE System", "Disclaimer", "Terms of Use", "Privacy Policy",
            "Technical Support", "Subscription Information", "About This App"),
            a.rows().map { it.findViewById<TextView>(android.R.id.text1).text.toString() })

        // Each option must start ACTION_VIEW with the URL held in its string resource.
        for ((option, link) in listOf("Contributors" to R.string.link_editors, "Privacy Policy" to R.string.link_policy)) {
            a.tap(option)
            a.next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(app.getString(link), it.dataString) }
        }
        a.findViewById<View>(R.id.read_more).performClick()
        assertEquals(app.getString(R.string.link_about), a.next().dataString)
        // link strings are opened up to their first "&"
        LinkHelper.handleDefault(a, "https://x.example/p?a=1&b=2&c=3")
        assertEquals("https://x.example/p?a=1", a.next().dataString)

        a.tap("Terms of Use")
        // The latest dialog must be a bottom sheet whose web view was loaded with the bundled
        // eula.html as data.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertEquals(app.assets.open("eula.html").readBytes().decodeToString(),
            shadowOf(sheet.findViewById<MPWebView>(pl.mp.library.book.R.id.bottom_webview)!!).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun aboutThisAppTogglesDebugOnTheTenthTapAndHomeGoesBack() {
        // A stored book and an empty database file named b78 give the debug toggle something to
        // remove.
        BookPref.bookCollection.add("{\"id\":78}")
        app.openOrCreateDatabase("b78", 0, null).close()
        val a = start()
        a.tap("About This App")
        assertEquals("McMaster Textbook for Android\nVersion 1.07 (7)", a.text(R.id.text))

        // Nine taps on the text change nothing. The tenth turns showDebug on, empties the book
        // collection, deletes every database file and shows a toast.
        repeat(9) { a.findViewById<View>(R.id.text).performClick() }
        assertFalse(AppData.showDebug)
        assertEquals(1, BookPref.bookCollection.size)
        a.findViewById<View>(R.id.text).performClick()
        assertTrue(AppData.showDebug)
        assertTrue(BookPref.bookCollection.isEmpty())
        assertTrue(app.databaseList().isEmpty())
        assertEquals("Source changed. Debug: true", ShadowToast.getTextOfLatestToast())

        // On this sub-screen read_more opens the open-source licences screen instead of the about
        // link.
        a.findViewById<View>(R.id.read_more).performClick()
        assertEquals(OssLicensesMenuActivity::class.java.name, a.next().component?.className)

        // The first home press goes from the sub-screen back to the option list and keeps the
        // activity; the second finishes it.
        a.home()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.frame_fragment) is AboutActivity.AboutFragment)
        assertFalse(a.isFinishing)
        a.home()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aRecreatedScreenKeepsTheShownSubScreenAndHomeGoesBackToTheList() {
        // The same controller drives recreate, so get() then returns the new instance with its
        // state restored.
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        controller.get().tap("About This App")
        controller.recreate()
        idle()
        val a = controller.get()
        // The sub-screen that was open before recreation is restored, not the option list.
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.frame_fragment) is AboutActivity.AboutDevFragment)
        a.home()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.frame_fragment) is AboutActivity.AboutFragment)
        assertFalse(a.isFinishing)
    }

    @Test
    fun subscriptionInformationForAnAccountLogsOutAndThenOffersLogin() {
        // An expiry in seconds since the epoch, 30 days ahead: 86400 × 30 = 2,592,000 seconds are
        // added to the current milliseconds divided by 1000.
        val expiry = System.currentTimeMillis() / 1000 + 86400 * 30
        // The account record is stored as JSON in AppData.legacyServer under module 78.
        AppData.legacyServer.add(Gson().toJson(LegacyServerInfo().apply {
            module = "78"; login = "reader@mail.example"; token = "t0k"; licenceValid = "$expiry"
        }))
        val a = start()
        a.tap("Subscription Information")
        assertEquals("Subscription plan: Linked to: reader@mail.example", a.text(R.id.subscription_plan))
        assertTrue(a.text(R.id.expiration_date).startsWith("Valid until: "))
        // A subscription linked to an account hides the store section.
        assertEquals(View.GONE, a.findViewById<View>(R.id.google_play_layout).visibility)
        assertEquals("Logout (reader@mail.example)", a.text(R.id.mp_action))

        // Logging out removes the record for module 78, and the screen refreshes in place to Trial
        // with a Login action.
        a.findViewById<View>(R.id.mp_action).performClick()
        idle()
        assertNull(LegacyServerInfo.get("78"))
        assertEquals("Subscription plan: Trial", a.text(R.id.subscription_plan))
        assertEquals("Login", a.text(R.id.mp_action))
        a.findViewById<View>(R.id.mp_action).performClick()
        assertEquals(LoginActivity::class.java.name, a.next().component?.className)
    }

    @Test
    fun subscriptionInformationForAStorePurchaseShowsTheStoreLinkAndCombinesAccess() {
        // Starts from a cleared billing state and one test purchase; the finally block removes
        // both even when an assertion fails.
        BillingClientLifecycle.clear()
        BillingClient.addTestPurchase("textbook_annual_subscription")
        try {
            val billing = (app as BillingProvider).billingLifecycle!!
            val until = System.currentTimeMillis() + 5000
            // Polls for up to five seconds, sleeping 20 ms and idling the looper each round, until
            // the billing lifecycle has published a purchase list. If none arrives, the assertions
            // below fail.
            while (billing.purchases.value == null && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }

            val a = start()
            a.tap("Subscription Information")
            assertEquals("Subscription plan: Google Play Store", a.text(R.id.subscription_plan))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.google_play_layout).visibility)
            a.findViewById<View>(R.id.open_google_play).performClick()
            // The store link carries the purchased product as its sku parameter.
            assertTrue(a.next().dataString!!.startsWith("https://play.google.com/store/account/subscriptions?sku=textbook_annual_subscription&"))

            assertEquals("Combine access", a.text(R.id.mp_action))
            a.findViewById<View>(R.id.mp_action).performClick()
            idle()
            // Combine access opens a PaidDialog under the tag paid_dialog, which is expected to
            // carry screenParam 3.
            val dialog = a.supportFragmentManager.findFragmentByTag("paid_dialog") as PaidDialog
            assertEquals(3, dialog.screenParam)
        } finally {
            BillingClient.clearTestPurchases()
            BillingClientLifecycle.clear()
        }
    }
}
