package pl.mp.library.book.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Anchor")
data class Anchor(
  @PrimaryKey(autoGenerate = false)
  var id: Int?,
  var name: String?,
  var structId: Int?,
  var level: Int?,
  var order: Int?,
) {

  /**
   * Two spaces per level, so level 3 gives six spaces; null or zero level gives an empty string.
   */
  val margin: String
    get() {
      var m = ""
      level?.let {
        for (i in 1..it) m += "  "
      }
      return m
    }
}
