/*
 * Defines the app's local Room database for favourites, history and local specialty descriptions,
 * and hands out one shared instance of it. getInstance builds the database on first use and caches
 * it. destroyInstance closes it and clears the cache, so the next getInstance builds a fresh one.
 * Upgrades from version 1 go through migration_1_2, which rebuilds favs and history with composite
 * keys and a numeric created column.
 */
package pl.mp.library.appbase.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.kotlin.RoomConverters
import pl.mp.library.appbase.network.user.SpecDescription
import java.util.Date

@Database(entities = [Fav::class, History::class, SpecDescription::class], version = 2)
@TypeConverters(RoomConverters::class)
abstract class AppDb : RoomDatabase() {

    abstract fun dao(): AppDbDao

    companion object {

        /**
         * Volatile makes a write by one thread visible to the unlocked first check in getInstance.
         */
        @Volatile
        private var INSTANCE: AppDb? = null

        private val migration_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // SQLite cannot change a table's primary key or column types in place. The table
                // is therefore rebuilt: create a copy, copy the rows, drop the old table, then
                // rename the copy.
                database.execSQL("CREATE TABLE `favs_tmp` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `text` TEXT, `created` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`))")
                val results = database.query("SELECT * FROM favs")
                while (results.moveToNext()) {
                    val contentValues = ContentValues()
                    // Old columns are read by position: 0 id, 1 date text, 2 name, 3 text, 4 type.
                    // This relies on the version-1 column order.
                    contentValues.put("id", results.getInt(0))
                    // created becomes epoch milliseconds. If parsing gives null, the row is
                    // stamped with the time of the migration instead.
                    var date: Date? = Utils.DATE_FORMAT.parse(results.getString(1))
                    if (date == null)
                        date = Date()
                    contentValues.put("created", date.time)
                    contentValues.put("name", results.getString(2))
                    contentValues.put("text", results.getString(3))
                    contentValues.put("type", results.getInt(4))
                    // The primary key is now (id, type), so two old rows sharing both values
                    // cannot both be inserted.
                    database.insert("favs_tmp", SQLiteDatabase.CONFLICT_NONE, contentValues)
                }
                results.close()
                database.execSQL("DROP TABLE IF EXISTS favs")
                database.execSQL("ALTER TABLE favs_tmp RENAME TO favs")

                // History gets the same rebuild and column mapping as favs.
                database.execSQL("CREATE TABLE `history_tmp` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `text` TEXT, `created` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`))")
                val historyResults = database.query("SELECT * FROM history")
                while (historyResults.moveToNext()) {
                    val historyValues = ContentValues()
                    historyValues.put("id", historyResults.getInt(0))
                    var date: Date? = Utils.DATE_FORMAT.parse(historyResults.getString(1))
                    if (date == null)
                        date = Date()
                    historyValues.put("created", date.time)
                    historyValues.put("name", historyResults.getString(2))
                    historyValues.put("text", historyResults.getString(3))
                    historyValues.put("type", historyResults.getInt(4))
                    database.insert("history_tmp", SQLiteDatabase.CONFLICT_NONE, historyValues)
                }
                historyResults.close()
                database.execSQL("DROP TABLE IF EXISTS history")
                database.execSQL("ALTER TABLE history_tmp RENAME TO history")
                // These indexes and the local_specs table must match what Room expects for the
                // version-2 entities, because Room checks the schema after migrating.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_favs_id` ON `favs` (`id`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_history_id` ON `history` (`id`)")
                database.execSQL("CREATE TABLE IF NOT EXISTS `local_specs` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT, PRIMARY KEY(`id`))")

            }
        }


        /**
         * The unlocked read serves the common case. The second read inside the lock stops two
         * threads from both building a database.
         */
        fun getInstance(context: Context): AppDb {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        fun destroyInstance() {
            if (INSTANCE != null && INSTANCE!!.isOpen) {
                INSTANCE?.close()
            }
            INSTANCE = null
        }

        private fun buildDatabase(context: Context): AppDb {
            // allowMainThreadQueries lets the DAO's blocking calls run on the UI thread without
            // Room throwing.
            return Room
                .databaseBuilder(context.applicationContext, AppDb::class.java, "local_app_data")
                .allowMainThreadQueries()
                .addMigrations(migration_1_2)
                .build()
        }
    }
}
