/*
 * Room entity for a favourite item, keyed by id plus type so the same id can be saved under
 * several categories. It also supplies the text rows shown by SimpleRecyclerViewAdapter.
 */
package pl.mp.library.appbase.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import pl.mp.library.appbase.custom.SimpleRecyclerViewAdapter
import java.util.Date

@Entity(tableName = "favs", primaryKeys = ["id", "type"])
class Fav(
        @ColumnInfo(index = true)
        var id: Int,
        var type: Int,
        var name: String,
        @ColumnInfo(name = "text")
        var secondaryText: String? = null,
        var created: Date = Date()) : SimpleRecyclerViewAdapter.SimpleAdapterDataProvider {


    companion object {
        const val MEDS = 1
        const val SUBST = 2
        const val ICD9 = 3
        const val ICD10 = 4
        const val BOOK = 5
        const val CALC = 6
        const val TNM = 7
        const val GUIDELINES = 8

        /**
         * Maps an id to a type constant. 74 becomes GUIDELINES, and 16, 27, 31, 33, 34 and 73
         * become BOOK. Any other id is returned unchanged, so 3 stays 3 (ICD9).
         */
        fun getType(id: Int): Int {
            return if (id == 74)
                GUIDELINES
            else if (listOf(16, 27, 31, 33, 34, 73).contains(id))
                BOOK
            else
                id

        }
    }

    override fun getText(): String {
        return name
    }

    override fun getSecondText(): String? {
        // A null secondary text is shown as an empty string.
        return secondaryText ?: ""
    }

    override fun enabled(): Boolean {
        return true
    }

    override fun getImage(): Int {
        return 0;
    }

}
