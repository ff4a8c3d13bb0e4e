/*
 * Opens three Room databases under Robolectric and checks that data written through each DAO reads
 * back unchanged. The first test writes a version-1 file by hand with plain SQLite, so AppDb must
 * migrate it before any query. The second test stores banners and an image in BannersDb and reads
 * them joined. The third test replaces feeds per request path in FeedsDb and reads them through a
 * Flow. closeDatabases runs before and after every test.
 */
package pl.mp.library.appbase

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.appbase.kotlin.BannersDb
import pl.mp.library.appbase.kotlin.Image
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.History
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.feeds.Feed
import pl.mp.library.feeds.db.FeedsDb
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RoomAppDatabasesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The databases are singletons: none may stay open on a file of an earlier test
    @Before
    @After
    fun closeDatabases() {
        AppDb.destroyInstance()
        BannersDb.destroyInstance()
        BookDatabase.closeBook()
    }

    @Test
    fun appDbMigratesAVersion1Database() {
        // Builds the old schema directly: favs and history share one layout and each gets the same
        // row.
        context.openOrCreateDatabase("local_app_data", Context.MODE_PRIVATE, null).apply {
            for (table in listOf("favs", "history")) {
                execSQL("CREATE TABLE $table (id INTEGER NOT NULL, created TEXT, name TEXT NOT NULL, text TEXT, type INTEGER NOT NULL, PRIMARY KEY(id))")
                execSQL("INSERT INTO $table VALUES (104, '2023-01-02T03:04:05Z', 'Heart failure', '1.1', 78)")
            }
            // Setting user_version to 1 makes Room run its migration from version 1 when AppDb
            // opens this file.
            version = 1
            close()
        }
        // Room validates the migrated tables against the entities when it opens the database
        val dao = AppDb.getInstance(context).dao()
        val fav = dao.getAllFavs().single()
        // The text column comes back as secondaryText. created is parsed with Utils.DATE_FORMAT,
        // so both sides are compared as milliseconds.
        assertEquals(listOf(104, 78, "Heart failure", "1.1"), listOf(fav.id, fav.type, fav.name, fav.secondaryText))
        assertEquals(Utils.DATE_FORMAT.parse("2023-01-02T03:04:05Z")!!.time, fav.created.time)
        assertEquals("Heart failure", dao.getHistory(78).single().name)
        // The migration creates the specs table, and it starts with no rows.
        assertTrue(dao.getAllSpecs().isEmpty())

        // deleting selected history items of one type keeps the same id under another type
        dao.insert(History(104, 46, "Heart", null))
        // Only the row with type 78 and id 104 is deleted. The type-46 row with the same id
        // remains, so the flattened list of types is [46].
        dao.deleteHistoryItems(78, listOf(104))
        assertEquals(listOf(46), listOf(78, 46).flatMap { dao.getHistory(it) }.map { it.type })
    }

    @Test
    fun aBannerWithItsImageRoundTripsThroughBannersDb() {
        val dao = BannersDb.getInstance(context).dao()
        val day = 24 * 3600 * 1000L
        // Banner 3 runs from a day ago to a day ahead. Banner 4 ended a day ago, and
        // getBanners(BOOK) returns only banner 3.
        dao.insert(Banner(id = 3, name = "Promo", restrictionList = listOf(0, 1), matchStatus = Banner.MATCH_ALL,
            moduleId = Banner.BOOK, pageList = listOf(1, 2), startDate = Date(System.currentTimeMillis() - day),
            endDate = Date(System.currentTimeMillis() + day), imageId = 7))
        dao.insert(Banner(id = 4, name = "Over", endDate = Date(System.currentTimeMillis() - day), imageId = 8))
        // Image 7 is the one banner 3 refers to by imageId. Its list and byte array must survive
        // the type converters.
        dao.insert(Image(7, "http://localhost/banners/7.png", 1000, 300, listOf(1, 2, 3, 4), Image.STATIC,
            Date(1000), Date(2000), byteArrayOf(1, 2, 3)))

        val banner = dao.getBanners(Banner.BOOK).single()
        assertEquals(listOf(3, "Promo", listOf(0, 1), listOf(1, 2)), listOf(banner.id, banner.name, banner.restrictionList, banner.pageList))
        val image = banner.images.single()
        assertEquals(listOf(1, 2, 3, 4), image.actionRect)
        assertEquals(Date(2000), image.updatedOn)
        assertArrayEquals(byteArrayOf(1, 2, 3), image.data)
        // Raises banner 3's displayCount from 0 to 1.
        dao.incrementDisplay(3)
        assertEquals(1, dao.getBannerWithImage(3)!!.displayCount)
    }

    @Test
    fun feedsRoundTripThroughFeedsDbByRequestPath() = runBlocking {
        // Builds a feed with list fields, so the converters for keywords and specs are exercised
        // too.
        fun feed(id: Int, path: String, date: String) = Feed().apply {
            this.id = id; title = "Feed $id"; requestPath = path; dateString = date
            article_url = "https://handbook.example/article/$id"; keywords = mutableListOf("a", "b"); specs = mutableListOf(5, 6)
        }
        val dao = FeedsDb.get(context).dao()
        // Each update is tied to a request path. The later news update replaces both news rows and
        // leaves refreshers alone.
        dao.update(listOf(feed(1, "news", "2024-01-01 10:00"), feed(2, "news", "2024-02-01 10:00")), "news")
        dao.update(listOf(feed(3, "refreshers", "2024-03-01 10:00")), "refreshers")
        val news = dao.read("news").first()
        // Newest dateString first: feed 2 before feed 1.
        assertEquals(listOf(2, 1), news.map { it.id })
        assertEquals(listOf(listOf("a", "b"), listOf(5, 6)), listOf(news[0].keywords, news[0].specs))
        dao.update(listOf(feed(4, "news", "2024-04-01 10:00")), "news")
        assertEquals(listOf(4), dao.read("news").first().map { it.id })
        assertEquals(listOf(3), dao.read("refreshers").first().map { it.id })
        // Looking up by URL finds a feed stored under another request path.
        assertEquals(3, dao.findArticleByUrl("https://handbook.example/article/3")!!.id)
    }
}
