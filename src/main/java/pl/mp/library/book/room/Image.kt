package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import pl.mp.library.book.data.PageInfo

@Entity(tableName = "images", indices = [Index(value = ["imgname"], name = "images_imgname")],
    ignoredColumns = ["assignedChapterId", "assignedChapterName", "interfaces", "properties"])
data class Image(
    @PrimaryKey @ColumnInfo(name = "_id") var id: Int?,
    @ColumnInfo(name = "imgname") var name: String?,
    @ColumnInfo(name = "imgdesc") var descr: String?,
    @ColumnInfo(name = "imgcount") var count: Int?,
    @ColumnInfo(name = "chapter_id") var chapter: Int?
) : PageInfo() {


    /**
     * A missing description gives an empty toolbar title.
     */
    override fun getToolbarTitle(): String {
        return descr ?: ""
    }

    /**
     * Throws if count is null. For example, name "p.ab12.png" with count 3 and position 1 gives
     * "ab12B.jpg".
     */
    fun getImageUrl(position: Int): String {
        // image code lies between the first and the last dot of the name
        val code = name?.substringAfter(".")?.substringBeforeLast(".")
        // multi-image entries get a letter suffix per position (A, B, ...)
        val imageKey =
            if(count!!>1){
                // Position 0 maps to 'A', 1 to 'B'.
                code + (position+'A'.code).toChar()
            } else {
                code
            }

        return "${BookDatabase.BOOK.imgUrl}${imageKey}.jpg"
    }
}
