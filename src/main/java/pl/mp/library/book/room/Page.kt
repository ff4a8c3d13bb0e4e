/*
 * Maps a row of struct_html to a book page, with content, child chapters and anchors held only in
 * memory. On top of the stored columns it builds a favourite entry, a short number from the dotted
 * chapter name, and HTML that puts links to child chapters before the content.
 */
package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

import pl.mp.library.appbase.custom.FavItem
import pl.mp.library.appbase.local.Fav
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookLinkHelper
import pl.mp.library.book.data.PageInfo

@Entity(tableName = "struct_html",
    indices = [Index(value = ["parent_id"], name = "struct_html_parent_id"), Index(value = ["ordernum"], name = "struct_html_ordernum")],
    ignoredColumns = ["assignedChapterId", "assignedChapterName", "interfaces", "properties"])
data class Page
(

        @PrimaryKey @ColumnInfo(name = "_id") var id: Int?,

        @ColumnInfo(name = "parent_id") var parent: Int?,

        @ColumnInfo(name = "chapter") var fullChapterName: String?,

        @ColumnInfo(name = "chapter_no") var chapterNo: String?,

        @ColumnInfo(name = "content") var title: String?,

        @ColumnInfo(name = "ordernum") var order: Int?,

        @ColumnInfo(name = "short_content") var shortContent: String?,

        var thumbnail: String?,

        var modified_at: Date?,

        @Ignore var content: String?,

        @Ignore var chapters: List<Page>?,

        @Ignore var anchors: List<Anchor>?

) : PageInfo(), FavItem {

    // Defaults every field to zero, an empty string or list, or the current time.
    constructor() : this(0, 0, "", "", "", 0, "", "", Date(), "", emptyList(), emptyList())

    override fun getToolbarTitle(): String = title ?: ""

    // Throws when id or title is null.
    override val favItem: Fav
        get() = Fav(id!!, BookDatabase.BOOK.id, this.title!!, getNumberFromName())

    fun hasContent() = (content ?: "").isNotEmpty()

    // Drops everything up to the first dot, then any trailing dots: "2.3." gives "3"; a name with
    // no dot stays whole; a null name or one of only dots gives "".
    fun getNumberFromName(): String {
        // name='1.1.1.1' -> '1.1.1'
        var str: String = ""
        val defaultValue = ""
        run out@{
            (this.fullChapterName ?: defaultValue).substringAfter(".").run {
                // return@out leaves both lambdas at the first non-dot character found from the
                // end.
                for (i in lastIndex downTo 0) {
                    if (this[i].toString() != ".") {
                        str = substring(0, i + 1)
                        return@out
                    }
                }
            }
        }
        return str
    }

    fun contentWithInjectedSubchapters(): String {
        return StringBuilder()
            .apply {
                // Main menu pages get no links; otherwise each child gets one link, in list order.
                if (!this@Page.isMainMenu) {
                    this@Page.chapters?.forEach {
                        val link = String.format(HTML_SUBCHAPTER_ITEM, BookLinkHelper.SCHEME, it.fullChapterName, it.title)
                        append(link)
                    }
                }
            }
            .append(this.content ?: "")
            .toString()
    }

    fun isExternalContent(): Boolean {
        // A null chapter name counts as empty.
        return (fullChapterName ?: "").startsWith(BookInfo.Book.find().scheme)
    }

    companion object {
        /**
         * Filled in order with the link scheme, chapter name and title.
         */
        private const val HTML_SUBCHAPTER_ITEM = """<a class="tytuly-01-tytul-1" style="border-bottom: none !important; font-size: 1.3em !important; line-height: 0.8em;" href="%s://chapter/%s">%s</a>"""
    }

}
