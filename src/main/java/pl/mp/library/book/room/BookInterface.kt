package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field may be null.
 */
@Entity(tableName = "interface")
data class BookInterface (
    @PrimaryKey @ColumnInfo(name = "_id") var id: Int?,
    var name: String?,
    var content: String?,
    @ColumnInfo(name = "types") var type: String?,
    @ColumnInfo(name = "jsTooltip") var js: String?
    )
