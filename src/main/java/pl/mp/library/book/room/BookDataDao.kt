/*
 * Reads a book stored in a Room database: pages and their tree, HTML bodies, tables, images,
 * CSS/JS interface entries, anchors and item properties, plus full-text search. The "full" getters
 * load one row and then enrich it in place with an assigned chapter id and name, child chapters,
 * properties and the interfaces those properties name. When the properties name no CSS or JS,
 * interfaces are picked instead by matching the chapter name. searchBookWithRank searches
 * FTSearchBookV4 and falls back to the older FTSearchBook table when that finds nothing, scores
 * each hit from its matchinfo blob and returns the hits in search-suggestion columns.
 */
package pl.mp.library.book.room

import android.app.SearchManager
import android.database.Cursor
import android.database.MatrixCursor
import androidx.room.Dao
import androidx.room.Query
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mp.library.appbase.db.RankFts
import pl.mp.library.book.PageFragmentArgs
import pl.mp.library.book.data.BookLinkHelper

@Dao
interface BookDataDao {
    @Query("SELECT COUNT(*) FROM struct_html")
    suspend fun getCount(): Int

    @Query("SELECT * FROM struct_html WHERE _id = :id")
    suspend fun getPage(id: Int): Page?

    @Query("SELECT p.* FROM struct_html p JOIN struct_html t ON p._id = t.parent_id WHERE t._id = :id")
    suspend fun getParentPage(id: Int): Page?

    @Query("SELECT * FROM struct_html WHERE ordernum = :order")
    suspend fun getPageByOrder(order: Int): Page?

    @Query("SELECT * FROM struct_html WHERE chapter = :name")
    suspend fun getPageByName(name: String): Page?

    @Query("SELECT MIN(_id) FROM struct_html WHERE parent_id = 0")
    suspend fun getFirstPage(): Int

    /**
     * Only these five columns are read, ordered by ordernum so the child pages come back in
     * reading order.
     */
    @Query("SELECT _id, ordernum, chapter_no, chapter, content FROM struct_html WHERE parent_id = :id ORDER BY ordernum")
    suspend fun getPagesForParentId(id: Int): List<Page>

    @Query("SELECT * FROM html WHERE _id = :id")
    suspend fun getContent(id: Int): Html?

    @Query("SELECT * FROM tables_html WHERE _id = :id")
    suspend fun getTable(id: Int): Table?

    @Query("SELECT * FROM tables_html WHERE tablename = :name")
    suspend fun getTableByName(name: String): Table?

    @Query("SELECT * FROM images WHERE _id = :id")
    suspend fun getImage(id: Int): Image?

    @Query("SELECT * FROM images WHERE imgname = :name")
    suspend fun getImageByName(name: String): Image?

    @Query("SELECT * FROM interface WHERE _id = :id")
    suspend fun getInterface(id: Int): BookInterface?

    @Query("SELECT * FROM interface")
    suspend fun getInterfaceList(): List<BookInterface>

    @Query("SELECT * FROM html_anchors WHERE struct_id = :id")
    suspend fun getAnchors(id: Int): List<Anchor>

    /**
     * Callers treat a null result as "no properties" and then leave interfaces unset.
     */
    @Query("SELECT * FROM item_properties WHERE object_id = :id")
    suspend fun getPropertiesForId(id: Int): List<Property>?

    suspend fun getFullPageById(id: Int): Page? {
        val page = getPage(id)
            ?: return null
        queryExtraDataForPage(page)
        // The start page shows its chapter list, so its HTML is dropped, and only after the extra
        // data has been loaded.
        if (page.isMainMenu) {
            page.content = null
        }
        return page
    }

    suspend fun getFullPageByName(name: String): Page? {
        val page = getPageByName(name)
            ?: return null
        queryExtraDataForPage(page)
        return page
    }

    private suspend fun queryExtraDataForPage(page: Page) {
        // A page counts as its own chapter; a missing name becomes "", which the chapter-name
        // fallback below then matches against.
        page.assignedChapterId = page.id ?: 0
        page.assignedChapterName = page.fullChapterName ?: ""

        val htmlContent = getContent(page.id!!)
        page.content = htmlContent?.content

        // Loaded once here and reused for every child chapter of the start page.
        val bookInterfaces = getInterfaceList()

        val chapterList = getPagesForParentId(page.id!!)
        chapterList.forEach {
            it.assignedChapterId = it.id ?: 0
            it.assignedChapterName = it.fullChapterName ?: ""
        }
        page.chapters = chapterList

        // Jeśli jest to strona startowa to dla każdego rozdziału przygotuj interfejsy
        if (page.isMainMenu) {
            page.chapters!!.forEach { chapter ->
                chapter.properties = getPropertiesForId(chapter.id!!)

                chapter.properties?.let {
                    chapter.interfaces = getCssAndJs(it, bookInterfaces)
                }
            }
        }

        page.properties = getPropertiesForId(page.id!!)
        val pageProperties = page.properties
        if (pageProperties != null) {
            var interfaceList = getCssAndJs(pageProperties, getInterfaceList())

            // An empty list means the properties named no CSS or JS ids, so the interfaces are
            // chosen by chapter name instead.
            if (interfaceList.isEmpty()) {
                interfaceList = findCssByChapter(page.assignedChapterName)
            }

            page.interfaces = interfaceList
        }

        page.anchors = getAnchors(page.id!!)
    }

    @Deprecated("Stary eksport redaktorka")
    private suspend fun findCssByChapter(chapterName: String): List<BookInterface> {
        val bookInterfaces = getInterfaceList()
        // first throws NoSuchElementException when no interface name is a prefix of the chapter
        // name; an interface with a null name counts as "" and matches any chapter. For example,
        // the chapter "Kardiologia 2" matches an interface named "Kardio".
        val defaultCss = bookInterfaces.first { i -> chapterName.startsWith(i.name ?: "") }

        // Names with at least one dot, such as "main.js", are appended after the default; the
        // default itself is listed again if its own name has a dot.
        val additionalInterfaces = getInterfaceList().filter { i -> i.name!!.split(".").size >= 2 }

        return listOf(defaultCss, *additionalInterfaces.toTypedArray())
    }

    /**
     * All CSS entries come before all JS entries, each group keeping the order of its properties.
     */
    private fun getCssAndJs(properties: List<Property>, bookInterfaces: List<BookInterface>): List<BookInterface> {
        val returnList = ArrayList<BookInterface>()

        val cssProperties = properties.filter { it.name == "INTERFACE_CSS" }
        returnList.addAll(filterInterface(cssProperties, bookInterfaces))

        val jsProperties = properties.filter { it.name == "INTERFACE_JS" }
        returnList.addAll(filterInterface(jsProperties, bookInterfaces))

        return returnList
    }

    private fun filterInterface(filteredProperties: List<Property>, bookInterfaces: List<BookInterface>): MutableList<BookInterface> {
        val returnList = ArrayList<BookInterface>()
        filteredProperties.forEach { property ->
            val content = property.content
            if (content != null && content.isNotEmpty()) {
                // The content is a comma-separated list of interface ids: "3,7" adds interface 3
                // and then interface 7. A repeated id adds the same interface twice; a part that
                // is not a plain integer, such as " 7" in "3, 7", makes toInt throw; an id with no
                // matching interface makes first throw.
                content.split(",").map { it.toInt() }.forEach { id ->
                    returnList.add(bookInterfaces.first { it.id == id })
                }
            }
        }

        return returnList
    }

    suspend fun pageHasContent(args: PageFragmentArgs): Boolean {
        // A non-zero pageId is checked against the html table directly, without loading the whole
        // page.
        if (args.pageId != 0) {
            val html = getContent(args.pageId)
            // Returns false both when no html row exists and when its content is empty.
            return !html?.content.isNullOrEmpty()
        }

        // With neither a non-zero id nor a name there is nothing to look up.
        val pageName = args.pageName ?: return false
        val page = getFullPageByName(pageName)
        return !page?.content.isNullOrEmpty()
    }

    suspend fun getFullTable(name: String): Table? {
        val table = getTableByName(name)
            ?: return null

        queryExtraDataForTable(table)

        return table
    }

    suspend fun getFullTable(id: Int): Table? {
        val table = getTable(id)
            ?: return null

        queryExtraDataForTable(table)

        return table
    }

    private suspend fun queryExtraDataForTable(table: Table) {
        // The table's chapter column holds the id of the page it belongs to; if that page is not
        // found the name stays "".
        table.assignedChapterId = table.chapter ?: 0
        table.assignedChapterName = getPage(table.assignedChapterId)?.fullChapterName ?: ""

        table.properties = getPropertiesForId(table.id!!)
        // Without properties the table keeps no interfaces.
        val pageProperties = table.properties ?: return

        var interfaceList = getCssAndJs(pageProperties, getInterfaceList())

        if (interfaceList.isEmpty()) {
            interfaceList = findCssByChapter(table.assignedChapterName)
        }

        table.interfaces = interfaceList
    }

    suspend fun getFullImage(name: String): Image? {
        val image = getImageByName(name)
            ?: return null

        // Images get their chapter the same way as tables.
        image.assignedChapterId = image.chapter ?: 0
        image.assignedChapterName = getPage(image.assignedChapterId)?.fullChapterName ?: ""

        image.properties = getPropertiesForId(image.id!!)
        // Without properties the image is returned with no interfaces.
        val imageProperties = image.properties ?: return image

        var interfaceList = getCssAndJs(imageProperties, getInterfaceList())

        if (interfaceList.isEmpty()) {
            interfaceList = findCssByChapter(image.assignedChapterName)
        }

        image.interfaces = interfaceList

        return image
    }

    /**
     * matchinfo with 'pcnalx' gives a blob holding the phrase and column counts, row count,
     * average and actual column lengths, and hit counts, which is what the okapi25 ranking reads.
     */
    @Query("SELECT docid, titleFormatted, subtitleFormatted, link, matchinfo(FTSearchBookV4, 'pcnalx') FROM FTSearchBookV4 WHERE FTSearchBookV4 MATCH :query")
    fun searchBook(query: String): Cursor

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated by searchBook")
    @Query("SELECT idx, title, content, NULL AS link, matchinfo(FTSearchBook, 'pcx') FROM FTSearchBook WHERE FTSearchBook MATCH :query")
    fun searchBookFts3(query: String): Cursor

    @Suppress("DEPRECATION")
    suspend fun searchBookWithRank(query: String?): MatrixCursor {
        val altResultList = ArrayList<TempResult>()

        val keysName = arrayOf("_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, "link")
        val matrixCursor = MatrixCursor(keysName)

        if (query != null) {
            // Each word is put in double quotes, so brackets, dashes and words such as OR or NEAR
            // are searched as text instead of read as operators; a quote typed by the user is
            // doubled, so the quotes stay paired. The "*" inside the last word's quotes makes it a
            // prefix match, so "kard" also finds "kardiologia".
            val sanitizedSearchText = query.replace("\"", "\"\"")
            // For example, "  ból  głowy " becomes "ból" "głowy*": it is trimmed, split on runs of
            // whitespace, and each word is quoted.
            val searchQuery = "\"" + sanitizedSearchText.trim().split(Regex("\\s+")).joinToString("\" \"") + "*\""

            // Room refuses queries on the main thread, where the search view calls this
            var cursor = withContext(Dispatchers.IO) { searchBook(searchQuery) }
            // Only an empty result from the newer table triggers the older one, and the first
            // cursor is closed before it is replaced.
            if (cursor.count == 0) {
                cursor.close()
                cursor = withContext(Dispatchers.IO) { searchBookFts3(searchQuery) }
            }

            try {
                if (cursor.moveToFirst()) {
                    do {
                        var link = cursor.getString(3)
                        var customLink = false

                        val id = cursor.getInt(0)

                        // A row with no stored link gets one built from its id, except id 1, which
                        // keeps an empty link.
                        if (link.isNullOrEmpty() && id != 1) {
                            customLink = true
                        }
                        val rank: Double
                        if (customLink) {
                            link = BookLinkHelper.SCHEME + "://" + (if (id < BookDatabase.BOOK.mainPage) "table" else "chapter") + "/" + id
                            rank = RankFts.rankFts3(toIntArray(cursor.getBlob(4)))
                        } else {
                            // The first column's okapi25 score is weighted four times the second's, so
                            // a hit in the title ranks above an equal hit in the content.
                            rank = (RankFts.okapi25(toIntArray(cursor.getBlob(4)), 0) * 4) +
                                    (RankFts.okapi25(toIntArray(cursor.getBlob(4)), 1))
                        }
                        // Rows are kept in memory because they cannot be sorted until the whole
                        // cursor has been read.
                        altResultList.add(TempResult(cursor.getString(1), cursor.getString(2), link ?: "", rank))
                    } while (cursor.moveToNext())
                }
            } finally {
                cursor.close()
            }

            if (altResultList.size > 1) {
                // Sorted by descending rank so the best hit comes first; sortByDescending is
                // stable, so equal ranks keep their query order.
                altResultList.sortByDescending { it.rank }
            }

            for (resultI in altResultList) {
                val row = matrixCursor.newRow()
                // Each row gets 1 in the _id column, so the link column is what tells one hit from
                // another.
                row.add(1)
                row.add(resultI.text1)
                row.add(resultI.text2)
                row.add(resultI.link)
            }
        }

        return matrixCursor
    }

    private fun toIntArray(byteArray: ByteArray): Array<Int> {

        // The matchinfo blob is an array of 32-bit integers, read here as little-endian. For
        // example, 8 bytes give 2 ints, and trailing bytes that do not fill a whole int are
        // dropped.
        val buf: IntBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        val array = IntArray(buf.remaining())
        // copy range of an IntBuffer into an IntArray
        buf.get(array)

        return array.toTypedArray()
    }

    /**
     * Holds one hit between reading the cursor and building the sorted MatrixCursor.
     */
    private data class TempResult(
        val text1: String,
        val text2: String,
        val link: String,
        val rank: Double
    )
}
