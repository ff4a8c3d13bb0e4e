/*
 * Room entity for one history entry, keyed by id plus type like Fav, with id indexed. Its type
 * constants match Fav's first six.
 */
package pl.mp.library.appbase.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.util.Date

@Entity(tableName = "history", primaryKeys = ["id", "type"])
class History(@field:ColumnInfo(index = true) var id: Int, var type: Int, var name: String, var text: String?, var created: Date = Date()) {


    companion object {
        const val MEDS = 1
        const val SUBST = 2
        const val ICD9 = 3
        const val ICD10 = 4
        const val BOOK = 5
        const val CALC = 6

    }

}
