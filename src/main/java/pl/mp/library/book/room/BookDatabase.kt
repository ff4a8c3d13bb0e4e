/*
 * Keeps one Room database open for the selected book, and the database file is named BOOK.db.
 * setBook switches books and records the choice in BookPref.lastBook. When no book is set,
 * getInstance restores that choice and then builds the database lazily. Moving to another book id,
 * or calling closeBook, closes the open instance so that the next getInstance opens the new file.
 */
package pl.mp.library.book.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import timber.log.Timber

@Database(
  entities = [BookInterface::class, Html::class, Anchor::class, Image::class, Page::class, Table::class, Property::class, BookFts4::class, BookFts::class],
  version = 3
)
@TypeConverters(BookConverters::class)
abstract class BookDatabase : RoomDatabase() {
  companion object {
    @Volatile
    private var INSTANCE: BookDatabase? = null
    var BOOK: BookInfo = BookInfo()

    @Synchronized
    fun setBook(book: BookInfo) {
      Timber.i("Book started with param name: ${book.id}")
      // The same id keeps the open instance; a different id closes it so the next getInstance
      // builds one on the new book's file.
      if (BOOK.id != book.id) {
        INSTANCE?.close()
        INSTANCE = null
      }
      BOOK = book
      // Stored as text; tryToLoadLastBookFromPrefs parses it back with fromString.
      BookPref.lastBook = "$book"
    }

    fun getInstance(context: Context): BookDatabase {
      if (BOOK.db.isEmpty())
        tryToLoadLastBookFromPrefs()
      // Double-checked locking on the @Volatile field, so callers running at the same time build
      // only one instance.
      return INSTANCE ?: synchronized(this) {
        INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
      }
    }

    suspend fun isBookInitialized(ctx: Context): Boolean {
      if (BOOK.db.isEmpty()) return false
      val bookDao = getInstance(ctx).dao()
      // A database that opens but holds no rows also counts as not initialized.
      return bookDao.getCount() != 0
    }

    suspend fun isBookPurchased(context: Context): Boolean {
      val applicationContext = context.applicationContext
      // Returns false unless the book has data and the Application implements BillingProvider.
      if (isBookInitialized(context) && applicationContext is BillingProvider) {
        return applicationContext.userEligible(BOOK.id.toString())
      }
      return false
    }

    private fun tryToLoadLastBookFromPrefs() {
      if (BookPref.lastBook.isEmpty()) return
      Timber.d("Book ID from lastBook")
      setBook(BookInfo().fromString(BookPref.lastBook))
    }

    @Synchronized
    fun closeBook() {
      BOOK = BookInfo()
      INSTANCE?.close()
      INSTANCE = null
    }

    /**
     * Changes no schema; it only gives Room a path from version 1 to version 2.
     */
    private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
      override fun migrate(database: SupportSQLiteDatabase) {
        Timber.i("Migracja 1-2")
      }
    }
    private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
      override fun migrate(database: SupportSQLiteDatabase) {
        Timber.i("Migracja 2-3")
        // Adds the FTS4 search table; the notindexed columns are stored but are not searched.
        database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBookV4` USING FTS4(title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link, notindexed=`subtitleFormatted`, notindexed=`link`, notindexed=`titleFormatted`)")
      }
    }

    private fun buildDatabase(context: Context): BookDatabase {
      return Room.databaseBuilder(context.applicationContext, BookDatabase::class.java, BOOK.db)
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .build()
    }
  }

  abstract fun dao(): BookDataDao
}
