/*
 * Provides a single, lazily built Room database holding the banner, highlighted and image tables,
 * reached through getInstance and its two DAOs. Main-thread queries are allowed, so the DAOs'
 * blocking methods can be called from the UI thread.
 */
package pl.mp.library.appbase.kotlin

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Room database for banners and highlighted items.
 */
@Database(entities = [Banner::class, Highlighted::class, Image::class], version = 152)
@TypeConverters(RoomConverters::class)
abstract class BannersDb: RoomDatabase() {

    companion object {

        @Volatile
        private var INSTANCE: BannersDb? = null

        /**
         * Returns the instance of BannersDb.
         * @return instance of BannersDb
         */
        fun getInstance(context: Context): BannersDb {

            INSTANCE?.let { return it }

            // Second check inside the lock stops two threads that both passed the first check from
            // each building a database.
            synchronized(this) {

                INSTANCE?.let { return it }

                return buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): BannersDb {

            return Room.databaseBuilder(context.applicationContext, BannersDb::class.java, "banners.db")
                .allowMainThreadQueries()
                .build()
        }

        /**
         * Drops the reference without closing the database; the next getInstance call builds a new
         * one.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }

    abstract fun dao(): BannerDao
    abstract fun promoDao(): HighlightedDao
}
