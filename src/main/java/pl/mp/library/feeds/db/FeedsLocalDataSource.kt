/*
 * Room data-access interface for cached feed items, keyed by the URL of the request that fetched
 * them. read streams the visible items of one request, newest first. update replaces the whole set
 * for one request inside one transaction.
 */
package pl.mp.library.feeds.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import pl.mp.library.feeds.Feed

@Dao
interface FeedsLocalDataSource {

    @Query("select * from feed where requestUrl = :url and displayInApp = 1 order by date desc")
    fun read(url: String): Flow<List<Feed>>

    /**
     * REPLACE overwrites any stored row whose key matches an incoming one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(news: List<Feed>)

    @Query("delete from feed where requestUrl = :url")
    fun deleteByRequestUrl(url: String)

    @Query("delete from feed")
    fun deleteAll()

    @Query("select * from feed where link = :url limit 1")
    suspend fun findArticleByUrl(url: String): Feed?

    @Query("select * from feed where id = :id limit 1")
    fun findArticle(id: Int): Flow<Feed>

    /**
     * Deleting before inserting drops items the server no longer returns, and the transaction
     * keeps readers from seeing the list empty in between.
     */
    @Transaction
    suspend fun update(news: List<Feed>, requestPath: String) {
        deleteByRequestUrl(requestPath)
        insert(news)
    }
}
