package pl.mp.library.book.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import pl.mp.library.book.data.PageInfo

@Entity(tableName = "images")
data class Image(
    @PrimaryKey var id: Int?,
    var name: String?,
    var descr: String?,
    var count: Int?,
    var chapter: Int?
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
