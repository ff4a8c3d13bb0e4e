/*
 * Drives the book reader end to end under Robolectric. setUp builds one book's database from a
 * local book server and installs that book as the current and only one. Tests then open
 * MenuActivity or BookActivity, either fresh with a link or extras or by sending links to a
 * running activity. They inspect the navigation host's current fragment, web view loads, dialogs,
 * analytics events and bookmark rows. The private helpers wrap the usual sequence: open or deliver
 * a link, wait with waitFor until the shown fragment has loaded its HTML, then read what was
 * loaded, while tearDown clears the access state, server, open book and bookmarks so tests do not
 * see each other's state.
 */
package pl.mp.library.book

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.bribenex.mcmtextbook.FavFragment
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.MenuActivity
import com.bribenex.mcmtextbook.paid.DAY
import com.bribenex.mcmtextbook.paid.PaidDialog
import com.bribenex.mcmtextbook.paid.app
import com.bribenex.mcmtextbook.paid.cleanUpAccess
import com.bribenex.mcmtextbook.paid.idle
import com.bribenex.mcmtextbook.paid.resetAccess
import com.bribenex.mcmtextbook.paid.waitFor
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liulishuo.okdownload.OkDownloadProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.appbase.db.RankFts
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.library.appbase.kotlin.BannerDisplay
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.Fav
import pl.mp.library.appbase.network.DownloadFragment
import pl.mp.library.book.data.AnchorsDialogFragment
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Page
import standin.BookServer

/** Issue 9: reading the stand-in book server's book (id 78) through the textbook tab and BookActivity. */
@RunWith(RobolectricTestRunner::class)
class BookReadingTest {
    /**
     * A getter, not a stored value, so each read calls getInstance again. Tests read its events as
     * pairs of event name and parameter bundle, and save the list size first to look only at
     * events raised after that point.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(app)

    @Before
    fun setUp() {
        // Access state is reset before anything else so an expired or paid state set by another
        // test cannot gate the chapters opened here.
        resetAccess()
        // Both flags are set before any activity is built, so they are already in place when the
        // first screen is created.
        McmPref.acceptedTerms = true
        McmPref.showFreeAppNotice = false
        // The server is started before any activity opens because the book's image and data
        // addresses built in install point at it.
        BookServer.start()
        // The database is written where the app looks up databases named "b78", the same name
        // install puts in db; mkdirs creates the databases directory in case it does not exist
        // yet.
        BookServer.buildDatabase(app.getDatabasePath("b78").apply { parentFile!!.mkdirs() })
        // A firstRun of now puts the book inside its trial, so chapters open without the access
        // dialog unless a test reinstalls with an earlier time.
        install(firstRun = System.currentTimeMillis())
    }

    @After
    fun tearDown() {
        cleanUpAccess()
        BookServer.stop()
        BookDatabase.closeBook()
        // Bookmarks are stored with the book id 78 as their type, so deleting them here keeps the
        // bookmark tests from seeing rows left by earlier tests; it runs before destroyInstance so
        // it uses the same instance.
        AppDb.getInstance(app).dao().getAllFavsByType(78).forEach { AppDb.getInstance(app).dao().delete(it) }
        AppDb.destroyInstance()
    }

    /** The book as its download leaves it; the 7-day trial runs from firstRun. */
    private fun install(firstRun: Long) {
        // The tests assert against these values later: id 78 comes back from serialized intents
        // and bookmark types, and title and contentUpdated appear in the version dialog.
        val book = BookInfo().apply {
            id = 78; db = "b78"; dbVersion = 1; mainPage = 100; title = "McMaster Textbook of Internal Medicine"
            imgUrl = BookServer.IMAGES_URL; dbUrl = BookServer.BASE_URL + "book_data1.zip"; contentUpdated = "2024-05-01"
            bookFirstRun = firstRun
        }
        // Clearing first leaves exactly one book in the collection; with one book the bookmarks
        // tab shows no book headers until a second is added.
        BookPref.bookCollection.clear()
        // The book is kept in its toString form, which BookInfo().fromString parses back when
        // tests check intent extras.
        BookPref.bookCollection.add(book.toString())
        BookDatabase.setBook(book)
    }

    /**
     * With no link the intent carries null data, which opens the main chapter list; setup takes
     * the activity through create, start and resume.
     */
    private fun open(link: String? = null): ActivityController<BookActivity> =
        Robolectric.buildActivity(BookActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let { Uri.parse(it) })).setup()

    /**
     * Sends the link to the already running activity as a new intent, then idles so the resulting
     * navigation has finished before the caller checks it.
     */
    private fun ActivityController<BookActivity>.deliver(link: String) {
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idle()
    }

    /**
     * The current destination is the primary navigation fragment of the host's child manager; it
     * can be null while a navigation is still pending, which is why callers wait on it.
     */
    private fun BookActivity.shown(): Fragment? =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    private fun Fragment.web() = requireView().findViewById<MPWebView>(R.id.webview)

    /** Waits for the fragment of the given kind and for the HTML it loads, and returns both. */
    private inline fun <reified F : Fragment> BookActivity.page(): Pair<F, String> {
        // The wait passes only once the shown fragment has type F and its web view has received
        // loadDataWithBaseURL; the returned HTML is the data of that last call.
        waitFor { (shown() as? F)?.view?.let { shadowOf(it.findViewById<MPWebView>(R.id.webview)).lastLoadDataWithBaseURL } != null }
        val fragment = shown() as F
        return fragment to shadowOf(fragment.web()).lastLoadDataWithBaseURL.data
    }

    private fun RecyclerView.rows(): List<View> {
        // Only rows currently attached to the list are returned, not every item of the adapter.
        waitFor { childCount > 0 }
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun BookActivity.chapterList(): List<View> {
        waitFor { shown()?.view != null }
        return shown()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows()
    }

    /**
     * The latest dialog must be a BottomSheetDialog holding bottom_webview; any other kind of
     * latest dialog fails the cast.
     */
    private fun latestSheetHtml() = shadowOf((ShadowDialog.getLatestDialog() as BottomSheetDialog)
        .findViewById<MPWebView>(R.id.bottom_webview)!!).lastLoadDataWithBaseURL.data

    /**
     * The textbook tab lists the top-level chapters with an arrow icon, and tapping the first
     * starts an activity whose data is the link built from chapter id 101.
     */
    @Test
    fun textbookTabListsTheChaptersAndATapOpensTheChapter() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.book).performClick()
        idle()
        val rows = menu.findViewById<RecyclerView>(R.id.recycler_view).rows()
        assertEquals(listOf("Cardiology", "Pulmonology", "Nephrology"), rows.map { it.findViewById<TextView>(R.id.text1).text.toString() })
        assertEquals(R.drawable.ic_chevron_right_black_24dp, shadowOf(rows[0].findViewById<ImageView>(R.id.iv_arrow).drawable).createdFromResId)
        rows[0].performClick()
        assertEquals("mcmastersae://chapter/101", shadowOf(menu).nextStartedActivity.dataString)
    }

    /**
     * Chapter links resolve by numeric id (104) or full name (A.1.2), table links by name or
     * numeric id, and image links by name; the fragment after #, here 3, is passed to the page's
     * makeItScroll script after loading.
     */
    @Test
    fun deepLinksOpenChaptersByIdAndNameWithAnchorsTablesImagesAndProperties() {
        val book = open("mcmastersae://chapter/104#3")
        val a = book.get()
        val (page, html) = a.page<PageFragment>()
        assertTrue(html.contains("<h1>Heart failure</h1>"))
        waitFor { shadowOf(page.web()).lastEvaluatedJavascript == "makeItScroll(\"3\");" }
        // Toolbar in the chapter's CSS main colour, with its title
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        // The expected colour is the CSS main colour #8B1A1A with full alpha, written as the ARGB
        // int 0xFF8B1A1A.
        assertEquals(0xFF8B1A1A.toInt(), (toolbar.background as ColorDrawable).color)
        assertEquals("Heart failure", toolbar.title.toString())

        // A property link opens the bottom sheet with the property's HTML rather than navigating
        // to a new page.
        book.deliver("mcmastersae://property/HEADER")
        assertTrue(latestSheetHtml().contains("Anna Kowalska"))
        book.deliver("mcmastersae://chapter/A.1.2")
        assertTrue(a.page<PageFragment>().second.contains("<h1>Atrial fibrillation</h1>"))
        book.deliver("mcmastersae://table/tab_a_1_1_1")
        assertTrue(a.page<TableFragment>().second.contains("<td>Symptoms at rest</td>"))
        // A numeric table link arrives in the navigation arguments as tableId 10.
        book.deliver("mcmastersae://table/10")
        assertEquals(10, TableFragmentArgs.fromBundle(a.shown()!!.requireArguments()).tableId)
        assertTrue(a.page<TableFragment>().second.contains("<th>Class</th>"))
        book.deliver("mcmastersae://image/img.fig1.jpg")
        // The caption is filled in after the image fragment appears, so the test waits for
        // non-empty text before comparing it.
        waitFor { (a.shown() as? ImageFragment)?.view?.findViewById<TextView>(R.id.tv_text)?.text?.isNotEmpty() == true }
        assertEquals("Figure 1. Chest radiograph in heart failure", a.shown()!!.requireView().findViewById<TextView>(R.id.tv_text).text.toString())
    }

    /**
     * Without a link the main page shows the chapter list and hides the bottom navigation; a
     * chapter page with content shows it.
     */
    @Test
    fun pageShowsChaptersOrHtmlWithInterfacesSubchaptersImagesAndTheHeaderSheet() {
        val main = open().get()
        val list = main.chapterList()
        assertEquals("Pulmonology", list[1].findViewById<TextView>(R.id.text1).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_navigation).visibility)

        val (_, cardiology) = open("mcmastersae://chapter/101").get().page<PageFragment>()
        // The chapter's HTML carries the main-colour CSS comment and the showNote script, and the
        // subchapter link built from its full name.
        assertTrue(cardiology.contains("/* main-color: #8B1A1A; */") && cardiology.contains("function showNote(id)"))
        assertTrue(cardiology.contains("href=\"mcmastersae://chapter/A.1.1\">Heart failure</a>"))

        val a = open("mcmastersae://chapter/104").get()
        // Image sources in the content are rewritten to the local address under the book's db name
        // b78.
        assertTrue(a.page<PageFragment>().second.contains("<img src=\"http://localhost/b78/images/fig1.jpg\""))
        waitFor { a.findViewById<View>(R.id.bottom_navigation).visibility == View.VISIBLE }
        // The info item opens the bottom sheet with the book's header HTML.
        shadowOf(a).clickMenuItem(R.id.info)
        assertTrue(latestSheetHtml().contains("John Smith, MD, PhD"))
    }

    /**
     * The image fragment shows one picture; tapping it opens ImageZoomFragment, whose PhotoView
     * gets the drawable.
     */
    @Test
    fun imageOpensZoomedAndDraggingHidesTheBanner() {
        // a picture link on a page: a table or image link opens on a running BookActivity
        val book = open("mcmastersae://chapter/104")
        val a = book.get()
        a.page<PageFragment>()
        book.deliver("mcmastersae://image/img.fig1.jpg")
        waitFor { (a.shown() as? ImageFragment)?.view?.findViewById<LinearLayout>(R.id.images)?.childCount == 1 }
        val picture = a.shown()!!.requireView().findViewById<LinearLayout>(R.id.images).getChildAt(0) as ImageView
        waitFor { picture.drawable != null }
        picture.performClick()
        idle()
        val zoom = a.shown() as ImageZoomFragment
        val photo = zoom.requireView().findViewById<PhotoView>(R.id.image_view)
        waitFor { photo.drawable != null }

        // a banner at the bottom of the screen
        val banner = ImageView(a).apply { id = View.generateViewId() }
        a.findViewById<androidx.coordinatorlayout.widget.CoordinatorLayout>(R.id.coordinatorLayout).addView(banner)
        BannerDisplay.bannerViewId = banner.id
        // A down at (10,10) and a move to (40,10) ten milliseconds later make a 30-pixel
        // horizontal drag; the banner registered through BannerDisplay.bannerViewId must then be
        // GONE.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40f, 10f, 0))
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun bottomNavigationGoesHomeShowsSectionsAndTogglesTheBookmark() {
        val book = open("mcmastersae://chapter/104")
        val a = book.get()
        a.page<PageFragment>()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        waitFor { nav.visibility == View.VISIBLE }

        // Selecting the bookmark item twice toggles: the first adds one Fav named after the
        // chapter with its number 1.1 and switches the icon to ic_bookmarked, the second removes
        // it.
        nav.selectedItemId = R.id.bookmark
        assertEquals(listOf("Heart failure" to "1.1"), AppDb.getInstance(a).dao().getAllFavsByType(78).map { it.name to it.secondaryText })
        assertEquals(R.drawable.ic_bookmarked, shadowOf(nav.menu.findItem(R.id.bookmark).icon).createdFromResId)
        nav.selectedItemId = R.id.bookmark
        assertTrue(AppDb.getInstance(a).dao().getAllFavsByType(78).isEmpty())

        // The anchors sheet is found by the tag "anchors" and lists the chapter's sections in
        // order.
        nav.selectedItemId = R.id.anchors
        val sheet = a.supportFragmentManager.findFragmentByTag("anchors") as AnchorsDialogFragment
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows()
        assertEquals(listOf("Definition", "Classification", "NYHA functional classes", "Treatment"),
            rows.map { it.findViewById<TextView>(android.R.id.text1).text.toString() })
        val indent = { i: Int -> (rows[i].layoutParams as RecyclerView.LayoutParams).marginStart }
        // The third row, nested two levels, expects a start margin of 2 × 8 dp in pixels; at
        // density 1.5 that is 24.
        assertEquals((2 * 8 * a.resources.displayMetrics.density).toInt(), indent(2))
        assertTrue(indent(1) < indent(2))
        // a row recycled from the nested section to a top-level one loses the indent
        val adapter = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as AnchorsDialogFragment.AnchorsAdapter
        // Binding position 2 and then position 1 on one holder checks that the margin is reset,
        // not only set, when a nested row's holder is reused for a top-level one.
        val recycled = adapter.createViewHolder(rows[0].parent as RecyclerView, 0).also { adapter.bindViewHolder(it, 2); adapter.bindViewHolder(it, 1) }
        assertEquals(indent(1), (recycled.itemView.layoutParams as RecyclerView.LayoutParams).marginStart)
        // Tapping an anchor starts an activity with the chapter link plus anchor; delivering that
        // link scrolls to section 3.
        rows[2].performClick()
        val jump = shadowOf(a).nextStartedActivity
        assertEquals("mcmastersae://chapter/104#3", jump.dataString)
        book.deliver(jump.dataString!!)
        waitFor { shadowOf(a.shown()!!.web()).lastEvaluatedJavascript == "makeItScroll(\"3\");" }

        // Home finishes the activity and starts one without data, carrying the serialized book
        // under PARAM_NAME.
        nav.selectedItemId = R.id.home
        assertTrue(a.isFinishing)
        val home = shadowOf(a).nextStartedActivity
        assertNull(home.data)
        assertEquals(78, BookInfo().fromString(home.getStringExtra(BookActivity.PARAM_NAME)!!).id)
    }

    @Test
    fun versionOptionShowsTheBookInfoOnTheMainPage() {
        val a = open().get()
        // The version item is checked only after a PageFragment is shown and the toolbar menu
        // shows the item.
        waitFor { a.shown() is PageFragment && a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_version)?.isVisible == true }
        shadowOf(a).clickMenuItem(R.id.menu_version)
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The expected text includes the contentUpdated date set in install; the message is passed
        // as the assertion text so a failure prints it.
        assertTrue(message, message.contains("McMaster Textbook of Internal Medicine") && message.contains("1 (2024-05-01 / 1)"))
    }

    /**
     * In the trial, opening chapter 104 logs VIEW_ITEM with the full chapter name A.1.1 as item
     * id, not the numeric id.
     */
    @Test
    fun paidContentIsGatedByAccessAndOpenChaptersAreCounted() {
        open("mcmastersae://chapter/104").get().page<PageFragment>()
        val event = analytics.events.last { it.first == FirebaseAnalytics.Event.VIEW_ITEM }.second!!
        assertEquals(listOf("A.1.1", "Heart failure"), listOf(event.getString(FirebaseAnalytics.Param.ITEM_ID), event.getString(FirebaseAnalytics.Param.ITEM_NAME)))

        // Eight days before now is past the seven-day trial counted from firstRun.
        install(firstRun = System.currentTimeMillis() - 8 * DAY)
        // The size is saved here so that only events raised after the reinstall are examined.
        val views = analytics.events.size
        // The main page's chapter list stays open
        val main = open().get()
        main.chapterList()
        assertNull(main.supportFragmentManager.findFragmentByTag("paid_dialog"))
        // a chapter with content asks for access, and is not counted
        val a = open("mcmastersae://chapter/104").get()
        a.page<PageFragment>()
        waitFor { a.supportFragmentManager.findFragmentByTag("paid_dialog") != null }
        // The PaidDialog is expected to carry 2 as its "screen" argument.
        assertEquals(2, (a.supportFragmentManager.findFragmentByTag("paid_dialog") as PaidDialog).requireArguments().getInt("screen"))
        assertTrue(analytics.events.drop(views).none { it.first == FirebaseAnalytics.Event.VIEW_ITEM })
    }

    @Test
    fun aRefreshFromTheMenuLeavesEachPageCountedOnce() {
        // The download library's provider is registered under this authority so it is set up as in
        // the app.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "pl.mp.mcmaster.com.liulishuo.okdownload")
        // The remote config names the server's update address as the only book list entry and an
        // empty banners address; fetchAndActivate and idle apply it before AppConfig reads it.
        FirebaseRemoteConfig.setServerValues(mapOf(app.getString(R.string.firebase_app_config_name) to
            """{"books_list":["${BookServer.UPDATE_URL}"],"banners_url":""}"""))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        idle()
        AppConfig.changeAppConfig(app)
        // Gives the cache directory's file system non-zero block counts for the download step to
        // query.
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        val book = open()
        val a = book.get()
        a.chapterList()
        shadowOf(a).clickMenuItem(R.id.menu_refresh)
        // the downloaded book is stored with its update address, and the download screen goes
        waitFor { BookPref.bookCollection.any { BookInfo().fromString(it).updateUrl == BookServer.UPDATE_URL } &&
            a.supportFragmentManager.fragments.none { it is DownloadFragment } && a.shown()?.view != null }
        // Counting starts only after the refreshed book is stored and the download screen is gone,
        // so only the view from the delivered chapter is counted.
        val views = analytics.events.size
        book.deliver("mcmastersae://chapter/104")
        a.page<PageFragment>()
        // Waiting for at least one VIEW_ITEM before asserting exactly one means a duplicate still
        // fails the test.
        waitFor { analytics.events.drop(views).any { it.first == FirebaseAnalytics.Event.VIEW_ITEM } }
        assertEquals(1, analytics.events.drop(views).count { it.first == FirebaseAnalytics.Event.VIEW_ITEM })
    }

    /**
     * PARAM_SHOW_SEARCH opens the activity with the search view already expanded.
     */
    @Test
    fun searchSuggestsRankedFts4RowsThenFts3RowsAndAPickOpensThem() {
        // opened from the main menu's search item
        val a = Robolectric.buildActivity(BookActivity::class.java, Intent().putExtra(BookActivity.PARAM_SHOW_SEARCH, true)).setup().get()
        // the menu, and with it the search view, is built anew when the page comes in
        a.chapterList()
        waitFor { a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)?.isVisible == true }
        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as SearchView
        assertFalse(search.isIconified)
        // Types the query without submitting it and reads each suggestion's column 1 as the title
        // and column 3 as the link.
        fun suggest(text: String): List<Pair<String, String>> {
            val before = search.suggestionsAdapter?.cursor
            search.setQuery(text, false)
            // A new cursor is required by identity, so the results of the previous query are never
            // read.
            waitFor { search.suggestionsAdapter?.cursor.let { it != null && it !== before } }
            val cursor = search.suggestionsAdapter.cursor
            return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(1) to cursor.getString(3) }
        }

        val heart = suggest("heart")
        // The highest-ranked suggestion comes first; the rest are compared as a set because their
        // order is not asserted.
        assertEquals("Heart failure" to "mcmastersae://chapter/104", heart.first())
        assertEquals(setOf("mcmastersae://chapter/104", "mcmastersae://chapter/105", "mcmastersae://table/tab_a_1_1_1",
            "mcmastersae://image/img.fig1.jpg"), heart.map { it.second }.toSet())
        // Words only the old FTS3 table holds: links built from the ids, below the main page a table
        assertEquals(setOf("mcmastersae://chapter/104", "mcmastersae://table/10"), suggest("serca").map { it.second }.toSet())
        val pick = suggest("migotanie")
        assertEquals(listOf("Atrial fibrillation" to "mcmastersae://chapter/105"), pick)
        // Picking the only suggestion opens that chapter as a PageFragment.
        a.onSuggestionClick(0)
        idle()
        assertTrue(a.page<PageFragment>().second.contains("<h1>Atrial fibrillation</h1>"))
    }

    @Test
    fun bookmarksTabListsTheBookmarksAndATapOpensTheChapter() {
        val controller = Robolectric.buildActivity(MenuActivity::class.java).setup()
        val menu = controller.get()
        val tab = { menu.findViewById<View>(R.id.bookmarks).performClick(); idle() }
        val shown = { menu.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as FavFragment }
        tab()
        // With no bookmarks the tab shows the tv_info view.
        assertEquals(View.VISIBLE, shown().requireView().findViewById<View>(R.id.tv_info).visibility)

        AppDb.getInstance(app).dao().insert(Fav(104, 78, "Heart failure", "1.1"))
        // a second book in the collection brings the book headers
        BookPref.bookCollection.add(BookInfo().apply { id = 31; db = "b31"; title = "Other" }.toString())
        // Pausing and resuming rebuilds the list from the new Fav row and the second book.
        controller.pause().resume()
        val rows = shown().requireView().findViewById<RecyclerView>(R.id.recycler_view).rows()
        // With two books, a header row with the book's title precedes that book's bookmark.
        assertEquals(listOf("McMaster Textbook of Internal Medicine", "Heart failure"), rows.map { it.findViewById<TextView>(R.id.text1).text.toString() })
        rows[1].performClick()
        val opened = shadowOf(menu).nextStartedActivity
        assertEquals("mcmastersae://chapter/104", opened.dataString)
        // The intent carries the serialized book under the key "name".
        assertEquals(78, BookInfo().fromString(opened.getStringExtra("name")!!).id)
    }

    @Test
    fun rankingChapterNumbersAndInjectedSubchapters() {
        // matchinfo 'pcx' of one phrase over two columns: 3 of 6 hits in the first, none anywhere in the second
        assertEquals(0.5, RankFts.rankFts3(arrayOf(1, 2, 3, 6, 2, 0, 0, 0)), 1e-9)
        // 'pcnalx': one phrase, one column, 4 rows, average and row length 10, 2 hits in the row, 1 row with hits
        val idf = Math.log(3.5 / 1.5)
        // BM25 with k1 1.2 and b 0.75: idf = ln((4 − 1 + 0.5) / (1 + 0.5)); with row length equal
        // to the average the length factor is 1, giving idf × 2 × 2.2 / (2 + 1.2).
        assertEquals(idf * 2.2 * 2 / (2 + 1.2), RankFts.okapi25(arrayOf(1, 1, 4, 10, 10, 2, 5, 1), 0), 1e-9)
        // A row length of 30 against an average of 10 enlarges the denominator, so the same two
        // hits score lower.
        assertTrue(RankFts.okapi25(arrayOf(1, 1, 4, 10, 10, 2, 5, 1), 0) > RankFts.okapi25(arrayOf(1, 1, 4, 10, 30, 2, 5, 1), 0))

        // Expected: "A.1.1" gives "1.1", "3.2.1." gives "2.1", "A" stays "A", and "..." gives an
        // empty string.
        val names = listOf("A.1.1", "3.2.1.", "A", "...").map { Page().apply { fullChapterName = it }.getNumberFromName() }
        assertEquals(listOf("1.1", "2.1", "A", ""), names)

        val chapter = Page().apply {
            id = 101; assignedChapterId = 101; content = "<p>text</p>"
            chapters = listOf(Page().apply { fullChapterName = "A.1.1"; title = "Heart failure" })
        }
        // When assignedChapterId equals the page's own id, a link per subchapter is put before the
        // content.
        val injected = chapter.contentWithInjectedSubchapters()
        assertTrue(injected.contains("href=\"mcmastersae://chapter/A.1.1\">Heart failure</a><p>text</p>"))
        // With assignedChapterId differing from the id, the content comes back unchanged.
        chapter.assignedChapterId = 100
        assertEquals("<p>text</p>", chapter.contentWithInjectedSubchapters())
    }
}
