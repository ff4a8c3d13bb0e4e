/*
 * Holds one book's stored settings and download parameters, kept as Gson JSON strings in
 * BookPref.bookCollection and read back by get and written by save. checkBookUpdate fills the
 * remote fields from the update XML at updateUrl and reports whether the remote dbVersion differs
 * from dbLocalVersion. Callers then save the object so the new values persist. The nested Book
 * enum maps numeric book ids to a link scheme and a BookConfig, whose trial length drives
 * getTrialEndDate together with the stored bookFirstRun.
 */
package pl.mp.library.book.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.URL
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Node
import org.xml.sax.InputSource
import pl.mp.library.appbase.LocaleManager
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.book.R
import pl.mp.library.book.room.BookDatabase
import timber.log.Timber

/** Container of book info saved in preferences, basic parameters needed to download book (ie. url) */
@Suppress("PropertyName")
class BookInfo {

    var id = 0
    var db = ""
    var dbVersion: Int = 0
    var dbLocalVersion: Int = 0
    var title = ""
    var subtitle = ""

    /** Url of website where webservices for this book are placed (ie. with update.xml) */
    var updateUrl = ""

    /** time of the last book update check */
    var bookUpdateCheck: Long = 0

    var imgLocalVersion: Int = 0

    var bookYear: String = ""
    var bookLocalYear = "-"

    @Deprecated(
        "Wykorzystywane gdy jedna książka ma w sobie kilka eksportów (stare ESC)",
        level = DeprecationLevel.WARNING
    )
    var color = 0

    var imgVersion: Int = 0
    var dbUrl = ""
    var imgUrl = ""

    var appVersion: String = "0"
    var contentUpdated: String = ""
    var imagesUpdated: String = ""

    var bookImagesPath = ""

    var bookFirstRun: Long = 0
    var mainPage: Int = 0

    /**
     * Builds a two-part text of title with year, then version, update date and the part of dbUrl
     * between "book_data" and the next dot; for example, "…/book_data_v3.zip" yields "_v3".
     */
    fun getInfo(ctx: Context): String {
        val title = ctx.getString(R.string.book_data)
        val version = ctx.getString(R.string.book_version)
        return """
            $title: 
            ${this.title} $bookYear 
            
            $version: 
            $dbVersion (${contentUpdated} / ${dbUrl.substringAfter("book_data").substringBefore(".")})
        """.trimIndent()
    }

    /** check Book version on webserver and return true if version is new then saved in this object*/
    fun checkBookUpdate(): Boolean {
        Timber.d("Checking book actualization: $updateUrl")
        try {
            val builderFactory = DocumentBuilderFactory.newInstance().apply {
                // Downloaded XML must not pull in external entities
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }
            val documentBuilder = builderFactory.newDocumentBuilder()
            // The stream is closed by use once parsing ends, whether or not it succeeds.
            val updateXml = URL(updateUrl).openStream().use { documentBuilder.parse(InputSource(it)) }

            updateXml.documentElement.normalize()
            // Only the first <book> element is read; if there is none, item(0) is null and the
            // resulting exception is caught below, returning false.
            val nodeLst = updateXml.getElementsByTagName("book").item(0).childNodes

            var nUpdate: Node? = null;
            var count = 0

            // Stops at the first child named "update"; any later update nodes are ignored.
            while (nUpdate == null && nodeLst.length > count) {
                val t: Node = nodeLst.item(count)

                if (t.nodeName == "update") {
                    nUpdate = t
                }
                count++
            }

            if (nUpdate == null) return false
            nUpdate.let {
                val attr = it.attributes

                // A missing attribute makes getNamedItem return null, and the exception is caught
                // below, so the method returns false.
                dbVersion = attr.getNamedItem("dbVersion").nodeValue.toInt()
                dbUrl = attr.getNamedItem("dbURL").nodeValue

                imgVersion = attr.getNamedItem("imgsVersion").nodeValue.toInt()
                imgUrl = attr.getNamedItem("imgsURL").nodeValue

                appVersion = attr.getNamedItem("minAppVersionAndroid").nodeValue
                bookYear = attr.getNamedItem("bookYear").nodeValue
                contentUpdated = attr.getNamedItem("contentUpdated").nodeValue
                imagesUpdated = attr.getNamedItem("imagesUpdated").nodeValue
                bookUpdateCheck = Date().time
                // id and db are derived from the URL, not the XML, so db is "b16" when the URL
                // path holds "16/update.xml".
                id = findIdInUrl(updateUrl)
                db = "b$id"
                var isNew = false
                // Any difference counts as new, so a lower remote version is reported as an update
                // too.
                if (dbLocalVersion != dbVersion) {
                    isNew = true
                }
                return isNew
            }
        } catch (e: Exception) {
            if (e is UnknownHostException) {
                Timber.w("No internet connection / website down")
            } else
                Timber.e(e, "XML Pasing Excpetion")

            return false
        }
    }

    fun exists(): Boolean {
        return db.isNotBlank()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    fun toPrettyString(): String {
        return GsonBuilder().setPrettyPrinting().create().toJson(this)
    }

    /**
     * Ignores the receiver's state and returns a freshly parsed object.
     */
    fun fromString(data: String): BookInfo {
        return try {
            Gson().fromJson(data, BookInfo::class.java)
        } catch (e: Exception) {
            // Unreadable entry: reset the stored book configuration
            BookPref.bookCollection.clear()
            BookInfo()
        }
    }

    companion object {
        /**
         * Parses every stored entry on each call; if no id matches, returns an empty object
         * carrying only the id, so exists() is false for it.
         */
        fun get(id: Int): BookInfo {
            return BookPref.bookCollection.map { BookInfo().fromString(it) }.find { it.id == id }
                ?: BookInfo().apply { this.id = id }
        }

        /**
         * Only replaces an existing entry, located by its JSON containing "b<id>"; a book not yet
         * in the collection is not added and false is returned.
         */
        fun save(bookInfo: BookInfo): Boolean {
            BookPref.bookCollection.find { it.contains("b${bookInfo.id}") }
                ?.let {
                    BookPref.bookCollection.remove(it)
                    BookPref.bookCollection.add(bookInfo.toString())
                    return true
                }
            return false
        }

        fun findIdInUrl(url: String): Int {
            var id = 0
            // Takes the match from its first digit and keeps the text before the first slash; for
            // "…/16/update.xml" this yields 16, and with no match the result is 0.
            Regex("[0-9](.*)+/update(.*).xml$").find(url)?.value?.substringBefore("/")?.let { s ->
                id = s.toInt()
            }
            return id
        }

        fun checkIfBookWasDownloaded(bookId: Int) = get(bookId).bookFirstRun > 0

        /**
         * Compares against the current time, so with a trial length of 0 the trial ends as soon as
         * time advances.
         */
        fun isTrialEnded(bookId: Int) = getTrialEndDate(bookId) < Date().time

        fun getTrialEndDate(bookId: Int) = Book.find(bookId).run {
            // A book that was never opened gets a trial ending timeTrial from now, so the window
            // only starts counting at first run.
            if (!BookInfo.checkIfBookWasDownloaded(bookId)) {
                Date().time + this.config.timeTrial
            } else {
                // Loads the stored info into BookDatabase before reading bookFirstRun from
                // BookDatabase.BOOK.
                BookDatabase.setBook(BookInfo.get(this.id))
                BookDatabase.BOOK.bookFirstRun + this.config.timeTrial
            }
        }
    }

    enum class Book constructor(val id: Int, val scheme: String, val config: BookConfig = BookConfig()) {

        DEFAULT(0, "empbook"),
        SZCZEKLIK(16, "empbook"),
        SZCZEKLIK_PL(16, "empbook"),
        SZCZEKLIK_UA(27, "empbook"),
        MCMASTER(31, "mcmaster", McmConfig()),
        SZCZEKLIK_RU(33, "empbook"),
        SZCZEKLIK_ES(34, "empbook", MibeConfig()),
        ESC(73, "esc"),
        DROGOWSKAZY(74, "empbook"),
        MCMASTER_SAE(78, "mcmastersae", McmSae());

        companion object {
            /**
             * Unlisted languages fall back to SZCZEKLIK, which shares id 16 with SZCZEKLIK_PL.
             */
            fun getMainBookId(ctx: Context) = when (LocaleManager.getLanguage(ctx)) {
                "pl" -> SZCZEKLIK_PL.id
                "es" -> SZCZEKLIK_ES.id
                "ua" -> SZCZEKLIK_UA.id
                "ru" -> SZCZEKLIK_RU.id
                else -> SZCZEKLIK.id
            }

            /**
             * An id of 0 means the book currently open in BookDatabase; for id 16 the first entry,
             * SZCZEKLIK, is returned, and an unknown id throws NoSuchElementException.
             */
            fun find(id: Int = 0) = values().first { it.id == if (id == 0) BookDatabase.BOOK.id else id }

            fun bannerModule() = when (find()) {
                Book.DROGOWSKAZY -> Banner.GUIDELINES
                else -> Banner.BOOK
            }
        }
    }

    open class BookConfig {
        open val logo: String? = null
        open val timeTrial: Long = 0
        open val restrictions: List<Int> = listOf(0)
        open val freeChapters: Set<String> = setOf()
        open val blurPaidChapters: Boolean = false

        /**
         * Returns the drawable resource id, or null when logo is null, blank, or names no drawable
         * (getIdentifier returns 0).
         */
        fun getLogo(ctx: Context) =
            logo?.let {
                if (it.isBlank()) {
                    null
                } else {
                    ctx.resources.getIdentifier(it, "drawable", ctx.packageName)
                        .let { id ->
                            if (id != 0) {
                                id
                            } else {
                                null
                            }
                        }
                }
            }
    }

    open class McmConfig : BookConfig() {
        /**
         * Debug builds use 10 minutes (600000 ms) instead of 7 days (604800000 ms).
         */
        override val timeTrial: Long =
            if (AppData.showDebug) {
                TimeUnit.MINUTES.toMillis(10)
            } else {
                TimeUnit.DAYS.toMillis(7)
            }

        override val restrictions: List<Int> = listOf(1, 2)
    }

    class MibeConfig : BookConfig() {
        override val logo = "logo_mibe"
        override val restrictions: List<Int> =
            listOf(4, 2)
        /**
         * Debug builds use 10 minutes instead of 15 days (1296000000 ms).
         */
        override val timeTrial: Long =
            if (AppData.showDebug) {
                TimeUnit.MINUTES.toMillis(10)
            } else {
                TimeUnit.DAYS.toMillis(15)
            }
    }

    class McmSae : McmConfig()
}
