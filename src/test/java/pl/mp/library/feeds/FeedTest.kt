/*
 * Drives the feed screens of MenuActivity end to end against a local FeedServer under Robolectric.
 * setUp marks the user as a returning one and points ApiFeed.FEED_LINK at the server. tearDown
 * stops the server, puts the link back and clears McmPref, because all three are global. Helpers
 * read the RecyclerView rows, their titles and the feed id of the shown details destination, and
 * call the WebView client's link handling directly. The tests cover the news and refreshers lists,
 * the cached list after the server stops, filtering, the showId extra, and how links inside an
 * article open.
 */
package pl.mp.library.feeds

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribenex.mcmtextbook.McMasterApp
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.MenuActivity
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import com.bribenex.mcmtextbook.paid.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.mp.library.feeds.data.FeedConfig
import pl.mp.library.feeds.network.ApiFeed
import standin.FeedServer

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    private val app = ApplicationProvider.getApplicationContext<McMasterApp>()
    /**
     * Read when the test instance is constructed, which happens before setUp replaces the link, so
     * tearDown can restore it.
     */
    private val feedLink = ApiFeed.FEED_LINK

    @Before
    fun setUp() {
        // A returning user: terms accepted and the first-run notice seen.
        McmPref.acceptedTerms = true
        McmPref.showFreeAppNotice = false
        // start returns the base link that the feed API is then pointed at.
        ApiFeed.FEED_LINK = FeedServer.start()
    }

    /** Kotpref models keep their state across tests. */
    @After
    fun tearDown() {
        FeedServer.stop()
        ApiFeed.FEED_LINK = feedLink
        McmPref.clear()
    }

    /**
     * Gives an empty list while the list is missing or hidden, so a waitFor predicate stays false
     * on another screen instead of throwing. Only views currently laid out are returned, not every
     * adapter item.
     */
    private fun AppCompatActivity.rows(): List<android.view.View> {
        val rv = findViewById<RecyclerView>(pl.mp.library.appbase.R.id.recycler_view) ?: return listOf()
        return if (!rv.isShown) listOf() else (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun AppCompatActivity.titles() = rows().map { it.findViewById<TextView>(R.id.tv_title).text.toString() }

    /**
     * Null unless the current destination is the details fragment and its WebView exists, so a
     * wait on this passes only after the details are laid out. The id is read from the navigation
     * arguments.
     */
    private fun AppCompatActivity.shownFeedId(): Int? {
        val entry = findNavController(R.id.nav_host_fragment).currentBackStackEntry ?: return null
        if (entry.destination.id != R.id.feedDetailsFragment || findViewById<WebView>(R.id.webview) == null) return null
        return FeedDetailsFragmentArgs.fromBundle(entry.arguments!!).feed.id
    }

    /** What the article's WebView does when a link in it is clicked. */
    private fun clickLink(a: AppCompatActivity, url: String): Boolean {
        val web = a.findViewById<WebView>(R.id.webview)
        // A minimal main-frame GET with a user gesture. The result tells whether the client took
        // over the load rather than letting the WebView load the page.
        return web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
    }

    private val news = listOf("Sepsis: the first-hour bundle revised", "Asthma: checking inhaler technique", "Heart failure: four drug classes")

    @Test
    fun newsTabListsServerItemsAndOpensDetails() {
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("news list with thumbnails") { a.rows().size == 3 && a.rows().all { it.findViewById<ImageView>(R.id.iv_thumbnail).drawable != null } }
            assertEquals(news, a.titles())
            assertEquals("2026-03-05", a.rows()[0].findViewById<TextView>(R.id.tv_date).text.toString())

            a.rows()[0].performClick()
            // The first row opens item 101.
            waitFor("details") { a.shownFeedId() == 101 }
            val web = shadowOf(a.findViewById<WebView>(R.id.webview))
            assertTrue(web.lastLoadDataWithBaseURL.data.contains("Lactate, cultures"))
            assertEquals("https://handbook.example", web.lastLoadDataWithBaseURL.baseUrl)
            // The latest analytics event must be an item view whose id is zero-padded to seven
            // digits (101 becomes 0000101) and whose module is news.
            val (name, params) = FirebaseAnalytics.getInstance(app).events.last()
            assertEquals(FirebaseAnalytics.Event.VIEW_ITEM, name)
            assertEquals("0000101", params!!.getString(FirebaseAnalytics.Param.ITEM_ID))
            assertEquals("news", params.getString("app_module"))

            // An item without inline content shows its online page.
            a.findNavController(R.id.nav_host_fragment).popBackStack()
            waitFor("news list again") { a.rows().size == 3 }
            // The third row is item 103; the expected page load shows it has no inline content.
            a.rows()[2].performClick()
            waitFor("details of 103") { a.shownFeedId() == 103 }
            assertEquals("https://publisher.example/articles/heart-failure", shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    @Test
    fun refreshersTabListsRefreshers() {
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("news list") { a.rows().size == 3 }
            // The refreshers tab id comes from the app module's R class, unlike the other ids used
            // here.
            a.findViewById<android.view.View>(pl.mp.mcmaster.R.id.refreshers).performClick()
            waitFor("refreshers list") { a.titles() == listOf("Refresher: acid-base disorders", "Refresher: reading an ECG") }
        }
    }

    @Test
    fun cacheServesListWhenServerIsDown() {
        // The first launch, closed by use, fills the cache from the server. After the server
        // stops, a second launch must still show the same three titles.
        ActivityScenario.launch(MenuActivity::class.java).use { s -> s.onActivity { a -> waitFor("news list") { a.rows().size == 3 } } }
        FeedServer.stop()
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("cached news list") { a.titles() == news }
        }
    }

    @Test
    fun filterNarrowsListAndEmptyQueryRestoresIt() {
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("news list") { a.rows().size == 3 }
            // The FeedListViewModel scoped to the activity; filterFeeds is called on it directly.
            val model = ViewModelProvider(a)[FeedListViewModel::class.java]
            // the server's list can follow the cached one and replaces a filtered list, so the filter is applied until it holds
            waitFor("filtered list") { model.filterFeeds("infection"); a.titles() == news.take(1) } // a keyword only
            waitFor("filtered list") { model.filterFeeds("editorial"); a.titles() == news.take(2) } // the author
            // An empty query must bring back all three titles in their original order.
            model.filterFeeds("")
            waitFor("full list") { a.titles() == news }
        }
    }

    @Test
    fun showIdExtraOpensThatItemOnce() {
        // The showId extra in the launch intent must open item 102's details without any tap.
        ActivityScenario.launch<MenuActivity>(Intent(app, MenuActivity::class.java).putExtra("showId", 102)).onActivity { a ->
            waitFor("details of 102") { a.shownFeedId() == 102 }
            // Back on the list, which the view model emits again, the list stays.
            a.findNavController(R.id.nav_host_fragment).popBackStack()
            waitFor("news list") { a.rows().size == 3 }
            // Idles the main looper for a second so that any further emission of the list runs.
            // The destination must still be the list, which proves the extra is acted on only
            // once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(R.id.feedFragment, a.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        }
        // An id that the list lacks leaves the list shown.
        ActivityScenario.launch<MenuActivity>(Intent(app, MenuActivity::class.java).putExtra("showId", 999)).onActivity { a ->
            waitFor("news list") { a.rows().size == 3 }
        }
    }

    /** Open SQLite databases of the feeds store, from the framework's own list of them. */
    private fun openFeedsDbs() = (SQLiteDatabase::class.java.getDeclaredMethod("getActiveDatabases").apply { isAccessible = true }
        .invoke(null) as List<*>).count { (it as SQLiteDatabase).isOpen && it.path.endsWith("feeds_db") }

    @Test
    fun storedInternalLinkOpensInAppOthersOpenViewIntent() {
        // Filled inside the first scenario and reused later to build the stand-alone details
        // intent.
        var stored: Feed? = null
        ActivityScenario.launch(MenuActivity::class.java).onActivity { a ->
            waitFor("news list") { a.rows().size == 3 }
            a.rows()[0].performClick()
            waitFor("details") { a.shownFeedId() == 101 }
            // Counted before any link lookup, so the final check can show that the lookups leave
            // no extra feeds database open.
            val openDbs = openFeedsDbs()
            // A link on the article's base site that names a stored item (102) is handled inside
            // the app and shows that item.
            assertTrue(clickLink(a, "https://handbook.example/news/102"))
            waitFor("linked details") { a.shownFeedId() == 102 }
            stored = FeedDetailsFragmentArgs.fromBundle(a.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments!!).feed

            // An outside site and a news link whose id (999) is not stored are both still claimed
            // by the client. Each one starts an ACTION_VIEW intent for the same URL while 102
            // stays shown.
            for (url in listOf("https://www.who.example/sepsis", "https://handbook.example/news/999")) {
                assertTrue(clickLink(a, url))
                val view = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)
                assertEquals(102, a.shownFeedId())
            }
            assertTrue("a lookup leaves no database open", openFeedsDbs() <= openDbs)
        }

        // The stand-alone details screen: titled with the feed, banner module of its path, and a
        // stored link opens another details screen.
        val config = FeedConfig(app.getString(R.string.path_refreshers))
        // The stored feed gets the refreshers path as its requestPath, and a FeedConfig built from
        // the same path string is passed as the screen's configuration.
        val intent = Intent(app, FeedDetailsActivity::class.java).putExtras(FeedDetailsActivityArgs(stored!!.apply { requestPath = config.url }, config).toBundle())
        ActivityScenario.launch<FeedDetailsActivity>(intent).onActivity { a ->
            waitFor("details fragment") { a.findViewById<WebView>(R.id.webview) != null }
            assertEquals(stored!!.title, a.supportActionBar!!.title.toString())
            assertEquals(14, a.conf.module)
            // On this screen a stored link starts a new FeedDetailsActivity for item 101 instead
            // of navigating inside it.
            assertTrue(clickLink(a, "https://handbook.example/news/101"))
            val next = shadowOf(app).nextStartedActivity
            assertEquals(FeedDetailsActivity::class.java.name, next.component!!.className)
            assertEquals(101, FeedDetailsActivityArgs.fromBundle(next.extras!!).feed.id)
        }
    }
}
