/*
 * Tests banners end to end against the local BannerServer. It covers fetching a banner file into
 * BannersDb, filtering stored banners for the user, showing and rotating them in activities,
 * opening their links and the popup banner. update points AppConfig.CONFIG at one file on that
 * server, clears bannerJsonDate and waits until BannersUpdate writes it again, so the database is
 * read only after a completed fetch. Display and click counts are checked through the events
 * recorded on FirebaseAnalytics and through displayCount in the database.
 */
package pl.mp.library.appbase.banners

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribenex.mcmtextbook.AboutActivity
import com.bribenex.mcmtextbook.MainActivity
import com.bribenex.mcmtextbook.McMasterApp
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.MenuActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import com.bribenex.mcmtextbook.paid.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.mp.library.appbase.R
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.appbase.kotlin.BannerApi
import pl.mp.library.appbase.kotlin.BannerDisplay
import pl.mp.library.appbase.kotlin.BannersDb
import pl.mp.library.appbase.kotlin.Image
import pl.mp.library.feeds.Feed
import pl.mp.library.feeds.FeedDetailsActivity
import pl.mp.library.feeds.FeedDetailsActivityArgs
import pl.mp.library.feeds.data.FeedConfig
import standin.BannerServer

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private val app = ApplicationProvider.getApplicationContext<McMasterApp>()
    private val analytics = FirebaseAnalytics.getInstance(app)
    private lateinit var base: String

    @Before
    fun setUp() {
        reset()
        // A returning user: terms accepted and the first-run notice seen.
        McmPref.acceptedTerms = true
        McmPref.showFreeAppNotice = false
        // base is the server's root URL, and file names are appended to it.
        base = BannerServer.start()
    }

    @After
    fun tearDown() {
        BannerServer.stop()
        // Restores the remote config and AppConfig.CONFIG, so a later test never fetches from this
        // server's address.
        FirebaseRemoteConfig.setServerValues(mapOf())
        AppConfig.CONFIG = AppConfig()
        reset()
    }

    /** Kotpref models, the banner database and BannerDisplay keep their state from test to test. */
    private fun reset() {
        BannersDb.destroyInstance()
        BannerDisplay.clear()
        AppData.clear()
        McmPref.clear()
    }

    private fun dao() = BannersDb.getInstance(app).dao()

    /** Runs the banner update with the given banner file as the app config's banners_url. */
    private fun update(file: String, forced: Boolean = false) {
        AppConfig.CONFIG = AppConfig(banners_url = base + file)
        // Cleared first, so the wait below passes only once this update has stored a new date.
        AppData.bannerJsonDate = ""
        BannersUpdate(app).update(forced)
        waitFor("banners from $file") { AppData.bannerJsonDate.isNotEmpty() }
    }

    /**
     * Looks for the banner ImageView inside the display's layoutId container and counts it only
     * when it is on screen and has an image loaded.
     */
    private fun BannerDisplay.shownBanner(a: Activity): ImageView? =
        a.findViewById<ViewGroup>(layoutId).findViewById<ImageView>(BannerDisplay.bannerViewId)?.takeIf { it.isShown && it.drawable != null }

    /**
     * Events are name and parameter pairs. The tests compare counts as differences from a starting
     * size.
     */
    private fun events(name: String) = analytics.events.filter { it.first == name }

    /**
     * Empties the queue of started activities, so the next nextStartedActivity read sees only what
     * the following action starts.
     */
    private fun drainStarted() {
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @Test
    fun fetchedBannerShowsOnMainMenuRotatesAndClickOpensItsUrl() {
        // MainActivity fetches the remote config, which supplies banners_url, so this test stores
        // banners without calling update.
        FirebaseRemoteConfig.setServerValues(mapOf(app.getString(pl.mp.mcmaster.R.string.firebase_app_config_name) to
                """{"books_list":[],"banners_url":"${base}banners.json"}"""))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("banners stored by the splash") { AppData.bannerJsonDate == "2026-03-01T08:00:00Z" }
        }
        // Glide decoded the served PNG; the Image row keeps it.
        val png = ImageIO.read(ByteArrayInputStream(dao().getImage(11)!!.data))
        // Width 1000, height 150, and the centre pixel compared without its alpha byte.
        assertEquals(listOf(1000, 150, 0x1e88e5), listOf(png.width, png.height, png.getRGB(500, 75) and 0xffffff))

        val displaysBefore = events("banner_display").size
        ActivityScenario.launch(MenuActivity::class.java).use { s ->
            lateinit var view: ImageView
            s.onActivity { a ->
                waitFor("banner on the main menu") { a.shownBanner(a) != null }
                view = a.shownBanner(a)!!
                // One display event for the first banner shown.
                assertEquals(1, events("banner_display").size - displaysBefore)
                // Thirty seconds bring one rotation: a second display event, and banner 1's count
                // rises to 2.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // banner_change_time
                assertEquals(2, events("banner_display").size - displaysBefore)
                assertEquals(2, dao().getBanner(1)!!.displayCount)

                drainStarted()
                // A down and an up at the same point make a tap. It opens the banner's link with
                // ACTION_VIEW and logs banner_click with the banner's name.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
                val open = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to "https://publisher.example/offers/1", open.action to open.dataString)
                val (name, params) = analytics.events.last()
                assertEquals("banner_click" to "Textbook course (all users)", name to params!!.getString(FirebaseAnalytics.Param.ITEM_NAME))
            }
            // Paused: hidden, and no more rotations.
            s.moveToState(Lifecycle.State.STARTED)
            s.onActivity {
                assertFalse(view.isShown)
                val displays = events("banner_display").size
                // Ninety seconds would cover three rotations if the timer were still running, yet
                // the count stays the same.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
                assertEquals(displays, events("banner_display").size)
            }
        }

        // The article screen shows it too (its page is not a module main screen).
        val feed = Feed().apply { id = 1; title = "Article"; requestPath = "news/mcmtextbook"; content = "<p>Text</p>" }
        // FeedDetailsActivity gets its feed through navigation arguments built from the feed and a
        // FeedConfig for its request path.
        val intent = Intent(app, FeedDetailsActivity::class.java).putExtras(FeedDetailsActivityArgs(feed, FeedConfig(feed.requestPath!!)).toBundle())
        ActivityScenario.launch<FeedDetailsActivity>(intent).onActivity { a ->
            waitFor("banner on the article") { a.shownBanner(a) != null }
        }
    }

    @Test
    fun expiredOrFilteredBannersNeverShow() {
        update("banners.json")
        // Stored: the current one, one that starts in 2098 and the popup; dropped: ended, other
        // platform, other application, doctors only.
        assertEquals(listOf(1, 6, 7), (1..7).filter { dao().getBanner(it) != null })
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("banner") { a.shownBanner(a) != null }
            // Only banner 1 passes BannerDisplay's filter. The other stored banners stay in the
            // database but are not shown.
            assertEquals(listOf(1), BannerDisplay.filteredBanners.map { it.id })
        }

        // A doctor also gets the doctors-only banner.
        AppData.legacyServer.add("""{"login":"doc","isDoctor":true,"module":"drugs"}""")
        update("banners.json", forced = true)
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("banner") { a.shownBanner(a) != null }
            // Sorted because the order of the filtered list is not part of the check.
            assertEquals(listOf(1, 4), BannerDisplay.filteredBanners.map { it.id }.sorted())
        }
    }

    @Test
    fun updateRunsAtMostOnceAnHour() {
        update("banners.json")
        // the check time is stored just after the banners
        waitFor("the check time") { AppData.bannerLastCheck != "2020-01-01T12:00:00Z" }
        // A file with no banners. Since the last check is under an hour old, this update does
        // nothing and the three stored banners remain.
        AppConfig.CONFIG = AppConfig(banners_url = base + "banners_none.json")
        BannersUpdate(app).update()
        Thread.sleep(1500) // far longer than a fetch from the local server takes
        assertEquals(3, dao().count())

        // Moving the last check 61 minutes back lets the next update run, and the new file empties
        // the table.
        AppData.bannerLastCheck = BannerApi.getFormatter().format(Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)))
        BannersUpdate(app).update()
        waitFor("the next update") { AppData.bannerJsonDate == "2026-03-08T08:00:00Z" }
        assertEquals(0, dao().count())
    }

    @Test
    fun popupBannerShowsThenClosesAndStartsTheIntent() {
        update("banners.json")
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("banners loaded") { a.shownBanner(a) != null }
            drainStarted()
            // The intent is held back while the popup shows: nothing starts until DialogAd.TIMEOUT
            // has passed on the main looper and the dialog has closed.
            a.showPopupBannerForIntent(a, Intent(a, AboutActivity::class.java), 3)
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = (a.supportFragmentManager.findFragmentByTag("dialogAd") as DialogAd).dialog!!
            assertTrue(dialog.isShowing)
            // The popup's display is logged as banner_display and counted on banner 7, like a
            // normal banner.
            assertEquals("banner_display" to "Popup offer", analytics.events.last().let { it.first to it.second!!.getString(FirebaseAnalytics.Param.ITEM_NAME) })
            assertEquals(1, dao().getBanner(7)!!.displayCount)
            assertNull(shadowOf(app).nextStartedActivity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DialogAd.TIMEOUT))
            waitFor("popup closed") { !dialog.isShowing }
            assertEquals(AboutActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aReusedBannerViewOpensOnlyItsOwnLinkAndANarrowImageGetsItsHeight() {
        // A minimal BannerDisplay with only its conf, enough to call setupClick on a plain view.
        val display = object : BannerDisplay { override val conf = BannerDisplay.BannerDisplayConf(1) }
        ActivityScenario.launch(AboutActivity::class.java).onActivity { a ->
            val view = ImageView(a)
            fun tap() {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
            }
            // The view showed a banner with a link, then shows one without
            display.setupClick(view, Banner(id = 1, action = "https://publisher.example/offers/1"))
            // This call must replace the first banner's click handling. Otherwise the tap would
            // open banner 1's link.
            display.setupClick(view, Banner(id = 2, action = null))
            drainStarted()
            tap()
            assertNull(shadowOf(app).nextStartedActivity)
            // No installed app opens the link: the tap leaves the screen running
            shadowOf(app).checkActivities(true)
            display.setupClick(view, Banner(id = 3, action = "https://publisher.example/offers/3"))
            tap()
        }
        // An image narrower than 500 px keeps its own height
        val narrow = Image(12, null, 400, 120, listOf(), Image.STATIC, Date(), Date())
        // getProperHeight scales the 120 px height by the screen density, for example 120 × 2.0 =
        // 240 at density 2.
        assertEquals((120 * Resources.getSystem().displayMetrics.density).toInt(), narrow.getProperHeight())
    }
}
