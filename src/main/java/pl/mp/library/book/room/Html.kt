/*
 * Stores HTML content for each chapter in the Room table "html", with two Date timestamps.
 */
package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The html_chapter index speeds up lookups by chapter; it does not enforce uniqueness.
 */
@Entity(tableName = "html", indices = [Index(value = ["chapter"], name = "html_chapter")])
data class Html(
    @PrimaryKey @ColumnInfo(name = "_id") var id: Int?,
    var chapter: String?,
    var content: String?,
    var updated_at: Date?,
    var modified_at: Date?
)
