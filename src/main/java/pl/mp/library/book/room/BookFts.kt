package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts3

/**
 * The older FTS3 search table; idx holds the id of the chapter or table a row points to.
 */
@Entity(tableName = "FTSearchBook")
@Fts3
@Deprecated(message = "Use BookFts4")
data class BookFts(
  @ColumnInfo(name = "idx")
  var id: Int?,
  var title: String?,
  var content: String?,
  var keywords: String?,
  @ColumnInfo(name = "title_pl") var title_lang: String?,
)
