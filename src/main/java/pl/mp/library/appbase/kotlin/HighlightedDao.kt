/*
 * Room access to promo items. getPromoItems returns the items active now for the current platform,
 * newest start first. insert, count and deletePromoItemsNotIn replace, count and prune rows.
 */
package pl.mp.library.appbase.kotlin

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.legacy.LegacyServerInfo

@Dao
interface HighlightedDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: Highlighted)

    @Query("select * from promo_items where :id = id LIMIT 1")
    fun get(id: Int): Highlighted?

    @Query("select * from promo_items where :date between startdate AND enddate order by startdate DESC")
    fun getAll(date: Long): List<Highlighted>

    fun getPromoItems(module: Int): List<Highlighted> {

        val serverInfo = LegacyServerInfo.get()
        // Platform stays 0 without server info, so only items whose restriction list contains 0
        // survive.
        var platform = 0
        if(serverInfo != null) {
            platform = serverInfo.isDoctorInt()
        }

        val date = Utils.getUTCDate().time
        // filter keeps getAll's descending startdate order. BETWEEN includes both bounds, so an
        // item shows at its exact start and end instants.
        return getAll(date).filter { it.restrictionList.contains(platform) }
    }

    @Query("select count(*) from promo_items")
    fun count(): Int

    @Query("delete from promo_items where id not in(:ids)")
    fun deletePromoItemsNotIn(ids: List<Int>)
}
