/*
 * Drives MenuActivity under Robolectric, one scenario per test, and checks tabs, dialogs, started
 * activities, scheduled work and stored preferences. The tests share singleton state: the AppData,
 * McmPref and BookPref preferences, the open book database, the AppDb instance, Firebase Remote
 * Config values and AppConfig.CONFIG. reset clears that state before and after each test, and
 * clearConfig clears it after each test. Each test sets preferences, stored books or config first
 * and only then calls start(), because the activity reads them while it is being created.
 */
package pl.mp.mcmaster

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.allViews
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bribenex.mcmtextbook.AboutActivity
import com.bribenex.mcmtextbook.FavFragment
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.MenuActivity
import com.bribenex.mcmtextbook.paid.PaidDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.Fav
import pl.mp.library.appbase.network.licence.LicensesApi
import pl.mp.library.book.BookActivity
import pl.mp.library.book.MenuFragment
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.network.BookWorker
import pl.mp.library.book.room.BookDatabase

/** Issue 6: the main screen, its terms gate, first-run notice, trial-configuration fetch and update check. */
@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    /**
     * A getter, so each use reads the current test's application rather than one captured when the
     * class was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Running both before and after each test keeps values from an earlier test out and stops this
     * test's values from reaching the next one.
     */
    @Before
    @After
    fun reset() {
        listOf(AppData, McmPref, BookPref).forEach { it.clear() }
        BookDatabase.closeBook()
        AppDb.destroyInstance()
    }

    /**
     * Activating an empty server map removes any android_config set by updateOfPriority. idle lets
     * the fetch finish on the main looper before AppConfig.CONFIG goes back to a default instance.
     */
    @After
    fun clearConfig() {
        FirebaseRemoteConfig.setServerValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        idle()
        AppConfig.CONFIG = AppConfig()
    }

    /**
     * Advances the main looper by 50 ms and runs the tasks due in that time. Work on other threads
     * is not awaited, which is why the worker and server tests poll in loops of their own.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * setup() takes the activity through create, start, resume and visible before the looper is
     * idled.
     */
    private fun start(): MenuActivity = Robolectric.buildActivity(MenuActivity::class.java).setup().get().also { idle() }

    /**
     * With both flags set, start() shows neither the terms dialog nor the PaidDialog notice that
     * the first-run test expects when they are unset.
     */
    private fun agreed() {
        McmPref.acceptedTerms = true
        McmPref.showFreeAppNotice = false
    }

    @Test
    fun eachTabShowsItsScreenAndHeaderAndAboutKeepsTheTab() {
        agreed()
        val a = start()
        val header = a.findViewById<TextView>(R.id.tv_header)
        // A lambda, because the fragment in nav_host_fragment is replaced on each tab change and
        // has to be looked up again.
        val shown = { a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) }
        fun tab(id: Int) = a.findViewById<View>(id).performClick().also { idle() }

        assertEquals("News", header.text)
        assertEquals(R.id.nav_feed, (shown() as NavHostFragment).navController.graph.id)
        // News and Refreshers both show a NavHostFragment with the nav_feed graph, so only the
        // header tells them apart.
        tab(R.id.refreshers)
        assertEquals("Refreshers", header.text)
        assertEquals(R.id.nav_feed, (shown() as NavHostFragment).navController.graph.id)
        tab(R.id.bookmarks)
        assertEquals("Bookmarks", header.text)
        assertTrue(shown() is FavFragment)
        tab(R.id.book)
        assertEquals("Textbook", header.text)
        assertTrue(shown() is MenuFragment)
        // with no book the textbook tab starts BookActivity's download flow
        val download = shadowOf(a).nextStartedActivity
        assertEquals(BookActivity::class.java.name, download.component?.className)
        assertTrue(download.getBooleanExtra("empty_db", false))

        // About starts a separate activity, so the selected tab and header stay on Textbook.
        tab(R.id.about)
        assertEquals(AboutActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(R.id.book, a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertEquals("Textbook", header.text)
    }

    @Test
    fun resumingKeepsTheTabsScreenAndTheBookmarksDropARemovedFavourite() {
        agreed()
        // bookCollection holds each BookInfo as a string. Book 78 matches the favourite's second
        // argument, which is the value getAllFavsByType(78) is queried with below.
        BookPref.bookCollection.add(BookInfo().apply { id = 78; db = "b78" }.toString())
        val dao = AppDb.getInstance(app).dao()
        dao.insert(Fav(104, 78, "Heart failure", "1.1"))
        // The controller is kept so the same activity instance can be paused and resumed later.
        val controller = Robolectric.buildActivity(MenuActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<View>(R.id.bookmarks).performClick()
        idle()
        val fav = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as FavFragment
        val list = fav.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, list.adapter?.itemCount)

        // The favourite is deleted directly through the dao, so the screen can only learn of it
        // when it resumes.
        dao.delete(dao.getAllFavsByType(78).single())
        // After pause and resume, the asserts expect the same FavFragment instance, its list
        // adapter cleared to null and the tv_info message visible.
        controller.pause().resume()
        idle()
        assertSame(fav, a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment))
        assertNull(list.adapter)
        assertEquals(View.VISIBLE, fav.requireView().findViewById<View>(R.id.tv_info).visibility)
    }

    @Test
    fun optionsMenuSearchOpensBookSearchAndUpdateRunsBookWorker() {
        // The synchronous executors let getWorkInfosByTag(...).get() see the enqueued request as
        // soon as performIdentifierAction returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
        agreed()
        val a = start()
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu

        menu.performIdentifierAction(R.id.search, 0)
        val search = shadowOf(a).nextStartedActivity
        assertEquals(BookActivity::class.java.name, search.component?.className)
        assertTrue(search.getBooleanExtra("show_search", false))

        // WorkManager adds the worker's class name as a tag to every request, so this tag finds
        // BookWorker runs whatever other tags they carry.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(BookWorker::class.java.name).get().isEmpty())
        menu.performIdentifierAction(R.id.update, 0)
        val work = { WorkManager.getInstance(app).getWorkInfosByTag(BookWorker::class.java.name).get() }
        assertEquals(1, work().size)
        // the worker runs on Dispatchers.Default; it ends here, before another test starts a book server
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s. The test does not fail if the work is still running
        // when time runs out.
        while (!work().single().state.isFinished && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    @Test
    fun firstRunShowsNoticeOnceAndTermsGateStoresAgreementOrQuits() {
        // With no agreement stored, one start shows both the PaidDialog notice, found by its
        // fragment tag, and the terms AlertDialog.
        val a = start()
        assertEquals(1, (a.supportFragmentManager.findFragmentByTag("paid_dialog") as PaidDialog).screenParam)
        // Showing the notice clears showFreeAppNotice, which is why the second start below shows
        // no notice.
        assertFalse(McmPref.showFreeAppNotice)

        // single() requires exactly one AlertDialog among the dialogs Robolectric has recorded as
        // shown.
        val terms = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertFalse(shadowOf(terms).isCancelable)
        val message = terms.window!!.decorView.allViews.filterIsInstance<TextView>().single { it.text.contains("Terms of Use") }
        // The message must be a Spanned with two ClickableSpans, and zip pairs them in span order
        // with eula.html and then disclaimer.html.
        val links = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, links.size)
        for ((link, asset) in links.zip(listOf("eula.html", "disclaimer.html"))) {
            // Each click opens a BottomSheetDialog whose MPWebView must have loaded the whole
            // asset text through loadDataWithBaseURL. Dismissing it ensures getLatestDialog
            // returns the next sheet.
            link.onClick(message)
            idle()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            val page = shadowOf(sheet.findViewById<MPWebView>(pl.mp.library.book.R.id.bottom_webview)!!).lastLoadDataWithBaseURL.data
            assertEquals(app.assets.open(asset).readBytes().decodeToString(), page)
            sheet.dismiss()
        }

        // Taken before the click, so the stored acceptance date must fall between this time and
        // the time read after idling.
        val before = System.currentTimeMillis()
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(McmPref.acceptedTerms)
        assertTrue(McmPref.acceptedTermsDate in before..System.currentTimeMillis())
        assertFalse(a.isFinishing)

        // the notice shows only once; without acceptance, Quit closes the screen
        McmPref.acceptedTerms = false
        // A second activity in the same test: the notice flag is already false, so the latest
        // dialog is the terms dialog and its negative button is Quit.
        val again = start()
        assertNull(again.supportFragmentManager.findFragmentByTag("paid_dialog"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(again.isFinishing)
    }

    @Test
    fun aStoredBookBecomesTheActiveBookWithoutTheNoticeAndTheReminderIsScheduled() {
        McmPref.acceptedTerms = true
        val now = System.currentTimeMillis()
        BookPref.bookCollection.add(BookInfo().apply { id = 78; db = "b78"; bookFirstRun = now }.toString())
        // licenceValid is in seconds: now/1000 + 2,592,000 (30 days) + 3,600. The end minus 14
        // days is 16 days and 1 hour after now, and toDays truncates that to 16. The extra hour
        // keeps the ms lost in now/1000 from dropping the result to 15.
        AppData.legacyServer.add("""{"module":"78","token":"t","licenceValid":"${now / 1000 + 30 * 86400 + 3600}"}""")
        val a = start()
        assertEquals(78, BookDatabase.BOOK.id)
        assertEquals("b78", BookDatabase.BOOK.db)
        assertNull(a.supportFragmentManager.findFragmentByTag("paid_dialog"))
        // The flag stays true because a stored book suppresses the notice, so it is never shown
        // and never cleared.
        assertTrue(McmPref.showFreeAppNotice)
        // an account licence ending in 30 days gets its first reminder 14 days before the end
        assertEquals(16L, TimeUnit.MILLISECONDS.toDays(McmPref.reminderNextDate - now))
    }

    @Test
    fun trialConfigurationFetchAsksTheLicenceServerAndKeepsValuesWhenRefused() {
        val asked = mutableListOf<String>()
        // Port 0 lets the system choose a free port. The handler runs on a server thread, so paths
        // are recorded under a lock, and each request gets 403 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> synchronized(asked) { asked += ex.requestURI.path }; ex.sendResponseHeaders(403, -1); ex.close() }
            start()
        }
        // LICENSES_URL is shared mutable state, so it is saved here and restored in finally even
        // if an assert fails.
        val url = LicensesApi.LICENSES_URL
        try {
            LicensesApi.LICENSES_URL = "http://127.0.0.1:${server.address.port}/api/"
            agreed()
            // Set before start so the asserts can show that a refused fetch leaves both values
            // unchanged.
            McmPref.license_daysToRegister = 9
            McmPref.license_remindToSubscribeAfterDays = 4
            val a = start()
            val until = System.currentTimeMillis() + 5000
            // Waits up to 5 s for the first request, idling the main looper so callbacks posted
            // there run. The ten further rounds give the refused reply time to be handled.
            while (synchronized(asked) { asked.isEmpty() } && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
            repeat(10) { Thread.sleep(20); idle() }
            assertEquals(listOf("/api/trial/21696"), asked)
            assertEquals(9, McmPref.license_daysToRegister)
            assertEquals(4, McmPref.license_remindToSubscribeAfterDays)
            assertFalse(a.isFinishing)
        } finally {
            LicensesApi.LICENSES_URL = url
            server.stop(0)
        }
    }

    @Test
    fun updateCheckRunsAndOnlyARefusedHighPriorityUpdateClosesTheScreen() {
        // Serves one update entry with the given updatePriority under android_config, activates
        // it, then replaces AppConfig.CONFIG with AppConfig.create("{}").
        fun updateOfPriority(p: Int) {
            FirebaseRemoteConfig.setServerValues(mapOf("android_config" to
                """{"banner_change_time":30,"updates":[{"minApi":1,"version":7,"updatePriority":$p}]}"""))
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
            idle()
            AppConfig.CONFIG = AppConfig.create("{}")
        }
        agreed()
        updateOfPriority(5)
        val a = start()
        // Simulates a result for request code 321. At priority 5, RESULT_OK keeps the screen and
        // RESULT_CANCELED finishes it. At priority 3, a cancel leaves it open.
        shadowOf(a).callOnActivityResult(321, Activity.RESULT_OK, null)
        assertFalse(a.isFinishing)
        shadowOf(a).callOnActivityResult(321, Activity.RESULT_CANCELED, null)
        assertTrue(a.isFinishing)

        updateOfPriority(3)
        val b = start()
        shadowOf(b).callOnActivityResult(321, Activity.RESULT_CANCELED, null)
        assertFalse(b.isFinishing)
    }
}
