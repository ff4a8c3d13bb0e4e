package pl.mp.library.book.room

import androidx.room.Entity
import androidx.room.Fts3
import androidx.room.FtsOptions
import androidx.room.PrimaryKey

/**
 * Reads its text through Rtf as content entity, so rows are not stored twice.
 */
@Entity(tableName = "FTSearchBook")
@Fts3(tokenizer = FtsOptions.TOKENIZER_PORTER, contentEntity = Rtf::class)
@Deprecated(message = "Use BookFts4")
data class BookFts(
  @PrimaryKey(true)
  var id: Int?,
  var title: String?,
  var content: String?,
  var keywords: String?,
  var title_lang: String?,
)
