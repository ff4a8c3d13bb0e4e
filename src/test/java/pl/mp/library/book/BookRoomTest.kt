/*
 * Exercises the book database layer under Robolectric: each test registers a book through
 * BookDatabase.setBook and then reads through the DAO that getInstance returns. The first test
 * compares the tables and indices of a freshly created file with the schema JSON exported at build
 * time. The second builds a sample book file with BookServer and checks pages, chapters, tables,
 * images and ranked full-text search. The third reads one page from four coroutines at once.
 * closeBook runs before and after every test, so a book opened by one test never carries into the
 * next.
 */
package pl.mp.library.book

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.room.BookDataDao
import pl.mp.library.book.room.BookDatabase
import standin.BookServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookRoomTest {
    /**
     * Application context from Robolectric; database file paths such as "fresh" and "b78" resolve
     * against it.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * BookDatabase is used only through static calls, so an open book would outlive the test that
     * opened it; closing before as well as after also covers a test that failed midway.
     */
    @Before
    @After
    fun closeBook() = BookDatabase.closeBook()

    /**
     * Registers book 78 with the given file name as db and 100 as mainPage, then asks for the DAO.
     * setBook must come first, because the "fresh" test finds the created file under the db name
     * passed here.
     */
    private fun openBook(db: String): BookDataDao {
        BookDatabase.setBook(BookInfo().apply {
            id = 78; this.db = db; mainPage = 100; imgUrl = BookServer.IMAGES_URL
        })
        return BookDatabase.getInstance(context).dao()
    }

    @Test
    fun aFreshBookDatabaseHasTheSchemaRoomGeneratesFromTheEntities() {
        // What Room's compiler made of the entities (exported by kapt at build time)...
        val schema = JsonParser.parseString(
            File("target/room-schemas/pl.mp.library.book.room.BookDatabase/3.json").readText()
        ).asJsonObject["database"].asJsonObject
        // Turns each entity into its CREATE statement followed by its index statements. The table
        // name replaces the placeholder, and IF NOT EXISTS is dropped because SQLite removes that
        // clause from the text it keeps in sqlite_master.
        val generated = schema["entities"].asJsonArray.flatMap { e ->
            val entity = e.asJsonObject
            // An entity without an indices array adds no index statements, through orEmpty.
            val indices = entity["indices"]?.asJsonArray?.map { it.asJsonObject["createSql"].asString }.orEmpty()
            (listOf(entity["createSql"].asString) + indices)
                .map { it.replace("\${TABLE_NAME}", entity["tableName"].asString).replace(" IF NOT EXISTS", "") }
        }
        // ...equals what the committed BookDatabase_Impl creates
        runBlocking { openBook("fresh").getCount() }
        // Opened read-only, beside Room's own connection, only to list what Room created.
        val db = SQLiteDatabase.openDatabase(context.getDatabasePath("fresh").path, null, SQLiteDatabase.OPEN_READONLY)
        val created = ArrayList<String>()
        // Skips rows with null sql, such as automatic indices, as well as the framework's
        // android_metadata, Room's room_master_table and FTSearchBook's shadow tables. In the LIKE
        // pattern the backslash escapes the underscore wildcard, so FTSearchBook itself is kept.
        db.rawQuery("SELECT sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT IN ('android_metadata', 'room_master_table') AND name NOT LIKE 'FTSearchBook%\\_%' ESCAPE '\\'", null)
            .use { while (it.moveToNext()) created.add(it.getString(0)) }
        // Both lists are sorted, because the JSON order and the sqlite_master order need not
        // agree.
        assertEquals(generated.sorted(), created.sorted())
        // The stored identity hash must equal both a fixed value and the exported schema's hash,
        // so an entity change that alters the hash fails here.
        db.rawQuery("SELECT identity_hash FROM room_master_table", null).use {
            it.moveToFirst()
            assertEquals("df42fcae9161f2b3b6be185dc2a02316", it.getString(0))
            assertEquals(schema["identityHash"].asString, it.getString(0))
        }
    }

    @Test
    fun aBookFileOfTheCommittedSchemaReadsThroughTheDao() = runBlocking {
        // Writes the sample book where Room will look for "b78", first creating the databases
        // directory, which a new context may not have.
        BookServer.buildDatabase(context.getDatabasePath("b78").apply { parentFile!!.mkdirs() })
        val dao = openBook("b78")
        // Expected to match the mainPage value that openBook passes.
        assertEquals(100, dao.getFirstPage())

        val main = dao.getFullPageById(100)!!
        assertEquals("McMaster Textbook of Internal Medicine", main.title)
        // The main page is a table of contents: it has chapters but no content.
        assertNull(main.content)
        assertEquals(listOf("A.1", "A.2", "A.3"), main.chapters!!.map { it.fullChapterName })
        assertEquals(listOf("Cardiology", "Pulmonology", "Nephrology"), main.chapters!!.map { it.title })
        assertEquals(listOf("A", "book.js"), main.chapters!![0].interfaces!!.map { it.name })

        assertEquals(listOf("Heart failure", "Atrial fibrillation"), dao.getFullPageById(101)!!.chapters!!.map { it.title })
        // Looks up a page by chapter name. A.1.1 is id 104 and sits under page 101, whose chapters
        // are checked just above.
        val page = dao.getFullPageByName("A.1.1")!!
        assertEquals(104, page.id)
        assertEquals(101, dao.getParentPage(104)!!.id)
        assertTrue(page.content!!.startsWith("<h1>Heart failure</h1>"))
        assertEquals(listOf(1, 2, 3, 4), page.anchors!!.map { it.id })
        assertEquals(2, page.anchors!![2].level)
        assertEquals(listOf("A", "book.js"), page.interfaces!!.map { it.name })
        assertTrue(page.hasInfoProperty())
        assertEquals("Chronic heart failure in adults", page.getSubtitle())
        assertEquals(Color.parseColor("#8B1A1A"), page.getColor(context))
        // For the name A.1.1 the expected number is 1.1, without the leading letter segment.
        assertEquals("1.1", page.getNumberFromName())

        val table = dao.getFullTable("tab_a_1_1_1")!!
        assertTrue(table.content!!.startsWith("<table>"))
        assertEquals("A.1.1", table.assignedChapterName)
        assertEquals(listOf("A"), table.interfaces!!.map { it.name })
        val image = dao.getFullImage("img.fig1.jpg")!!
        assertEquals("A.1.1", image.assignedChapterName)
        // The image URL is expected to be the imgUrl from openBook followed by the file name.
        assertEquals(BookServer.IMAGES_URL + "fig1.jpg", image.getImageUrl(0))

        // FTS4, ranked: the title hit first
        val found = dao.searchBookWithRank("heart")
        val links = ArrayList<String>()
        // The column is found here by name; the later checks read the link directly as column 3.
        while (found.moveToNext()) links.add(found.getString(found.getColumnIndex("link")))
        // The page whose title contains the word ranks ahead of content-only hits.
        assertEquals("mcmastersae://chapter/104", links.first())
        assertEquals(setOf("chapter/104", "chapter/105", "table/tab_a_1_1_1", "image/img.fig1.jpg"),
            links.map { it.substringAfter("://") }.toSet())
        // FTS3 when FTS4 finds nothing: links made from the ids
        val old = dao.searchBookWithRank("niewydol")
        val oldLinks = ArrayList<String>()
        while (old.moveToNext()) oldLinks.add(old.getString(3))
        assertEquals(setOf("mcmastersae://chapter/104", "mcmastersae://table/10"), oldLinks.toSet())
        // Brackets and dashes are searched as text, the last word still as a prefix
        val typed = dao.searchBookWithRank("(heart beta-block")
        // "heart" alone finds four rows, but this query finds one, so the bracket does not break
        // the query and both words must match.
        assertEquals(1, typed.count)
        typed.moveToFirst()
        assertEquals("mcmastersae://chapter/104", typed.getString(3))
        // Row 1 of the old table has no link and keeps none
        BookDatabase.getInstance(context).openHelper.writableDatabase
            .execSQL("INSERT INTO FTSearchBook (idx, title, content) VALUES (1, 'Foreword', 'przedmowa')")
        val first = dao.searchBookWithRank("przedmowa")
        first.moveToFirst()
        // Column 1 holds the title and column 3 the link; the link comes back as an empty string,
        // not null.
        assertEquals(listOf("Foreword", ""), listOf(first.getString(1), first.getString(3)))
    }

    @Test
    fun aPageReadOnSeveralThreadsAtOnceComesBackEachTime() = runBlocking {
        // BookActivity and PageFragment read the page they open at the same time, each on Room's threads
        BookServer.buildDatabase(context.getDatabasePath("b78").apply { parentFile!!.mkdirs() })
        val dao = openBook("b78")
        // A hundred rounds of four concurrent reads give a timing-dependent failure many chances
        // to show. Every round expects all four reads to return the title, never null.
        repeat(100) {
            val titles = (1..4).map { async(Dispatchers.IO) { dao.getFullPageByName("A.1.2")?.title } }.awaitAll()
            assertEquals(List(4) { "Atrial fibrillation" }, titles)
        }
    }
}
