/*
 * Declares the Room database that holds Feed rows, using the converters in RoomConverters, and
 * exposes its data-access object.
 */
package pl.mp.library.feeds.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import pl.mp.library.appbase.kotlin.RoomConverters
import pl.mp.library.feeds.Feed

@Database(
    entities = [Feed::class],
    version = DbVersions.FEEDS_DB_VERSION,
    exportSchema = false
)
@TypeConverters(RoomConverters::class)
abstract class FeedsDb : RoomDatabase() {

    abstract fun dao(): FeedsLocalDataSource

    companion object {
        /**
         * Each call builds a new instance on the application context, so a caller that opens one
         * for a single lookup must close it afterwards.
         */
        fun get(context: Context): FeedsDb = Room.databaseBuilder(
            context.applicationContext,
            FeedsDb::class.java, "feeds_db"
        ).build()
    }
}
