/*
 * Room entity for a row of html_anchors, indexed by struct_id, with an indentation string derived
 * from its level.
 */
package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "html_anchors", indices = [Index(value = ["struct_id"], name = "html_anchors_struct_id")])
data class Anchor(
  @PrimaryKey(autoGenerate = false)
  @ColumnInfo(name = "_id")
  var id: Int?,
  var name: String?,
  @ColumnInfo(name = "struct_id") var structId: Int?,
  @ColumnInfo(name = "anchor_level") var level: Int?,
  @ColumnInfo(name = "order_nr") var order: Int?,
) {

  /**
   * Adds two spaces per level, so level 3 gives six spaces; a null or 0 level gives an empty
   * string because 1..0 is an empty range.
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
