/*
 * Runs book content updates as WorkManager jobs and leaves the fetch itself to BookTask. The input
 * data carries a force flag and a book id. A forced run first drops the matching cached string
 * from BookPref.bookCollection, or the whole collection for ALL_BOOKS, so the task fetches it
 * again. runUpdate enqueues a plain run, updateNow enqueues a forced run for the book currently
 * set in BookDatabase.BOOK, and addPeriodicUpdates schedules a unique daily job that needs a
 * network.
 */
package pl.mp.library.book.network

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.coroutineScope
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.room.BookDatabase
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.TimeUnit

class BookWorker(context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {
  companion object {
    /**
     * Book id that means every book; doWork also falls back to it when the input has no
     * PARAM_BOOK_INFO.
     */
    const val ALL_BOOKS = 0
    const val PARAM_DELETED_IDS = "deleted_ids"
    const val UPDATE_NAME = "periodic_books_check"
    const val PARAM_FORCE_UPDATE = "force_update"
    const val PARAM_UPDATE_APP = "update_app"
    const val PARAM_BOOK_INFO = "book_info"

    fun runUpdate(context: Context) {
      // No input data is set, so doWork sees forceUpdate as false and the book id as ALL_BOOKS.
      val request = OneTimeWorkRequestBuilder<BookWorker>().build()
      WorkManager.getInstance(context).beginWith(request).enqueue()
    }
  }

  override suspend fun doWork(): Result = coroutineScope {
    Timber.i("Starting update work")
    val forceUpdate = inputData.getBoolean(PARAM_FORCE_UPDATE, false)
    val bookId = inputData.getInt(PARAM_BOOK_INFO, ALL_BOOKS)
    if (forceUpdate) {
      // Drop the cached entry of the requested book (or all of them) so it gets fetched again
      if (bookId != ALL_BOOKS) {
        // Picks the first cached string that holds "b" followed by the id, for example "b7" for
        // book 7.
        val bookDataString = BookPref.bookCollection.find { c -> c.contains("b${bookId}") }
        bookDataString?.let { BookPref.bookCollection.remove(bookDataString) }
      } else BookPref.bookCollection.clear()
    }

    val task = BookTask(applicationContext, bookId)
    // The Result from start becomes the worker's result, since it is the last expression of
    // coroutineScope.
    task.start(forceUpdate)
  }

  class Tasks {
    fun updateNow(ctx: Context): UUID {
      val request = OneTimeWorkRequestBuilder<BookWorker>()
      val data = workDataOf(
        PARAM_FORCE_UPDATE to true,
        PARAM_BOOK_INFO to BookDatabase.BOOK.id)
      request.setInputData(data)
      val oneTime = request.build()
      val workManager = WorkManager.getInstance(ctx)
      workManager.enqueue(oneTime)
      // Callers can watch this id through WorkManager to follow the forced update.
      return oneTime.id
    }

    fun addPeriodicUpdates(ctx: Context) {
      Timber.i("Adding periodic update work")
      val constraints =
          Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
      val newRequest = PeriodicWorkRequestBuilder<BookWorker>(
          24,
          TimeUnit.HOURS
      )
          .setInitialDelay(12, TimeUnit.HOURS)
          .setConstraints(constraints)
          .build()
      // REPLACE cancels any job already queued under UPDATE_NAME, so each call restarts the
      // 12-hour initial delay.
      WorkManager.getInstance(ctx)
          .enqueueUniquePeriodicWork(
              UPDATE_NAME, ExistingPeriodicWorkPolicy.REPLACE, newRequest
          )
    }
  }
}
