package pl.mp.library.book.room

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Property(

        var id: Int?,

        var objectId: Int?,

        var objectType: String?,

        var name: String?,

        var title: String?,

        var content: String?,

        var showMenu: Int?,

        var order: Int?,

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
     * Each "[access_date]" in the content becomes today's date, formatted with English month names
     * whatever the device locale. A null content gives "".
     */
    fun getContentWithDate(): String {
        return content?.let {
            val dateString: String = SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(Date())
            it.replace("[access_date]", dateString)
        } ?: ""
    }
}
