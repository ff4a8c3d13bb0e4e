package pl.mp.library.book.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Storing the Date fields needs a Room type converter registered on the database.
 */
@Entity(tableName = "html")
data class Html(
    @PrimaryKey var id: Int?,
    var chapter: String?,
    var content: String?,
    var updated_at: Date?,
    var modified_at: Date?
)
