/*
 * Maps a row of item_properties, holding object_id and object_type columns, and can fill a date
 * placeholder into its content.
 */
package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Entity(tableName = "item_properties")
data class Property(

        @PrimaryKey @ColumnInfo(name = "_id") var id: Int?,

        @ColumnInfo(name = "object_id") var objectId: Int?,

        @ColumnInfo(name = "object_type") var objectType: String?,

        var name: String?,

        var title: String?,

        var content: String?,

        @ColumnInfo(name = "show_menu") var showMenu: Int?,

        @ColumnInfo(name = "menu_order") var order: Int?,

        var type: String?

) {

    companion object  {
        const val TYPE_CHAPTER = "CHAPTER"
        const val TYPE_TABLE = "TABLE"
        const val TYPE_IMAGE = "IMAGE"
        const val TYPE_HEADER = "HEADER"
        const val TYPE_SUBTITLE = "SUBTITLE"
    }

    /**
     * Replaces each "[access_date]" in content with today's date as a full English month name, a
     * two-digit day and a four-digit year; null content gives an empty string.
     */
    fun getContentWithDate(): String {
        return content?.let {
            val dateString: String = SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(Date())
            it.replace("[access_date]", dateString)
        } ?: ""
    }
}
