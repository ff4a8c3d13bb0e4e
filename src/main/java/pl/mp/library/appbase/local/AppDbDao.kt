/*
 * Declares Room queries over favs, history and local_specs. Room generates the bodies, and every
 * call blocks the calling thread until it finishes.
 */
package pl.mp.library.appbase.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import pl.mp.library.appbase.network.user.SpecDescription

@Dao
abstract class AppDbDao {

    @Insert
    abstract fun insert(vararg specs: SpecDescription)

    @Insert
    abstract fun insert(vararg fav: Fav)

    @Insert
    abstract fun insert(vararg history: History)

    @Query("SELECT * FROM local_specs ORDER BY name ASC")
    abstract fun getAllSpecs(): List<SpecDescription>


    @Query("SELECT * FROM favs ORDER BY name ASC")
    abstract fun getAllFavs(): List<Fav>

    @Query("SELECT * FROM favs WHERE type = :type ORDER BY name ASC")
    abstract fun getAllFavsByType(type: Int): List<Fav>

    @Query("SELECT * FROM favs WHERE id = :id AND type = :type")
    abstract fun getFav(id: Int, type: Int): Fav

    @Query("DELETE FROM favs WHERE id = :id AND type = :type")
    abstract fun deleteFav(id: Int, type: Int)

    /**
     * Unlike favourites, which sort by name, history is listed newest first.
     */
    @Query("SELECT * FROM history WHERE type = :type ORDER BY created DESC")
    abstract fun getHistory(type: Int): List<History>

    /**
     * Deletes the given ids of one type only; an empty id list deletes nothing.
     */
    @Query("DELETE FROM history WHERE type = :type AND id IN (:ids)")
    abstract fun deleteHistoryItems(type: Int, ids: List<Int>)

    @Query("DELETE FROM history WHERE type = :type")
    abstract fun clearHistory(type: Int)

    /**
     * Room deletes by primary key, so only the id and type of the given Fav decide which row goes.
     */
    @Delete
    abstract fun delete(fav: Fav)
}
