/*
 * Maps a row of tables_html, indexed by table name, to a page whose toolbar title is its
 * description; ignoredColumns keeps Room from making columns for the four listed fields.
 */
package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import pl.mp.library.book.data.PageInfo

@Entity(tableName = "tables_html", indices = [Index(value = ["tablename"], name = "tables_html_tablename")],
    ignoredColumns = ["assignedChapterId", "assignedChapterName", "interfaces", "properties"])
data class Table (

        @PrimaryKey @ColumnInfo(name = "_id") var id: Int?,

        @ColumnInfo(name = "tablename") var name: String?,

        var content: String?,

        @ColumnInfo(name = "description") var descr: String?,

        @ColumnInfo(name = "chapter_id") var chapter: Int?

) : PageInfo(){

    /**
     * A null description gives an empty title.
     */
    override fun getToolbarTitle(): String = descr ?: ""

}
