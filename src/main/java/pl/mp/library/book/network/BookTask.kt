/*
 * Brings local book databases in line with a remote list of book URLs and returns a WorkManager
 * result. start reads the URL list from app config and the stored book records from
 * BookPref.bookCollection, then findBooksToUpdate matches them by updateUrl and removes each match
 * from the local list. Whatever stays in that list afterwards is deleted. Each book to update is
 * downloaded, unpacked and moved into place, then saveBookInfo reopens BookDatabase on the new
 * file to read page details and store the record. Any exception ends the run as a failure after
 * handleError.
 */
package pl.mp.library.book.network

import android.content.Context

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.workDataOf

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.custom.AppConfigProvider
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.library.appbase.network.DownloadTask
import pl.mp.library.appbase.network.MoveDbTask
import pl.mp.library.appbase.network.MpTask
import pl.mp.library.appbase.network.UnpackTask
import pl.mp.library.book.R
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.room.BookDatabase

import timber.log.Timber

import java.util.Date

class BookTask(context: Context, val id: Int) : MpTask(context) {

    suspend fun start(forcedDownload: Boolean = false): ListenableWorker.Result = coroutineScope {
        withContext(Dispatchers.IO) {
            val resultData: Data.Builder = Data.Builder()
            try {
                val booksUrlsString: String = (context.applicationContext as AppConfigProvider).get().getBooksUrlsString()
                val booksUrls: Array<String> = Gson().fromJson(booksUrlsString, Array<String>::class.java)
                val localBooks: ArrayList<BookInfo>? = getLocalBooks()
                // An empty URL list refreshes the app config and then throws, which the catch
                // below turns into a failure result.
                if (booksUrls.isEmpty()) {
                    AppConfig.changeAppConfig(context.applicationContext)
                    throw Exception("${context.getString(R.string.error_unknown)} (urls: $booksUrlsString)")
                }
                sendProgressTitle("CHECKING")
                val booksToCheck: List<BookInfo> = findBooksToUpdate(id, booksUrls, localBooks)
                booksToCheck.forEach { bookInfo ->
                    if (bookInfo.appVersion.toLong() > Utils.getAppVersion(context)) {
                        resultData.putAll(workDataOf("update_app" to true))
                    } else {
                        // Steps must run in this order, since saveBookInfo reads the database only
                        // after it is moved into place; an empty unpack result makes first()
                        // throw, failing the whole run.
                        val outputZipPath = DownloadTask(context, bookInfo.dbUrl, forcedDownload).start()!!
                        val dbPathInList: List<String> = UnpackTask(context, outputZipPath).unpack()
                        MoveDbTask(context, dbPathInList.first(), bookInfo.db).move()
                        saveBookInfo(bookInfo)
                        Timber.i("Done updating db: ${bookInfo.db}")
                    }
                }
                // Local books left over were not found among the remote ones
                localBooks?.let { booksToDelete ->
                    val deletedBooksIds: ArrayList<Int> = ArrayList()
                    // localBooks is null when nothing was stored, so "deleted_ids" is then absent;
                    // if every stored book matched a URL, an empty array is returned.
                    booksToDelete.forEach { b ->
                        Timber.i("Deleting book " + b.db)
                        context.deleteDatabase(b.db)
                        BookPref.bookCollection.removeAll { bc -> bc.contains(b.updateUrl) }
                        deletedBooksIds.add(b.id)
                    }
                    resultData.putAll(workDataOf("deleted_ids" to deletedBooksIds.toIntArray()))
                }
                return@withContext ListenableWorker.Result.success(resultData.build())
            } catch (e: Exception) {
                handleError(e)
                return@withContext ListenableWorker.Result.failure()
            }
        }
    }

    /**
     * Returns null rather than an empty list when nothing is stored, which lets start skip the
     * deletion step.
     */
    private fun getLocalBooks(): ArrayList<BookInfo>? {
        var localBooks: ArrayList<BookInfo>? = null
        if (BookPref.bookCollection.isNotEmpty()) {
            localBooks = ArrayList()
            BookPref.bookCollection.forEach {
                localBooks.add(BookInfo().fromString(it))
            }
        }
        return localBooks
    }

    private fun findBooksToUpdate(id: Int, booksUrls: Array<String>, localBooks: ArrayList<BookInfo>?): List<BookInfo> {
        val booksToUpdate: ArrayList<BookInfo> = ArrayList()
        booksUrls.forEach { updateUrl ->
            var addToUpdate = true
            val bookInfo: BookInfo = BookInfo()
            bookInfo.updateUrl = updateUrl
            // A matched book is removed from localBooks even if the id filter below skips it, so a
            // single-book run does not delete the other books.
            val existingLocalBook = localBooks?.firstOrNull { it.updateUrl == updateUrl }
            existingLocalBook?.let {
                Timber.i("Book already exist - updating")
                bookInfo.dbLocalVersion = it.dbVersion
                bookInfo.bookFirstRun = it.bookFirstRun
                localBooks?.remove(it)
            }
            if (bookInfo.bookFirstRun == 0L) {
                bookInfo.bookFirstRun = Date().time
            }
            // For id 3, a URL whose lowercase form contains "b3" is checked, while every other URL
            // is skipped unless id is ALL_BOOKS.
            if (id != BookWorker.ALL_BOOKS && !updateUrl.lowercase().contains("b$id")) {
                addToUpdate = false
            }
            if (addToUpdate) {
                // Only books for which checkBookUpdate returns true are queued for download.
                if (bookInfo.checkBookUpdate()) {
                    booksToUpdate.add(bookInfo)
                }
            }
        }

        return booksToUpdate
    }

    private suspend fun saveBookInfo(book: BookInfo) {
        // An instance opened before the move still reads the replaced file; setBook keeps it for
        // the same book id
        BookDatabase.closeBook()
        BookDatabase.setBook(book)
        val dao = BookDatabase.getInstance(context).dao()
        // Get main page
        val firstPageId = dao.getFirstPage()
        // A database with no first page returns here, before the record is written to BookPref.
        if (firstPageId == 0) return
        val firstPage = dao.getPage(firstPageId)
        if (firstPage != null) {
            book.mainPage = firstPage.id!!
            book.title = firstPage.title ?: ""
            book.color = firstPage.getColor(context)
        }
        // Save or rewrite with new info
        BookPref.bookCollection.removeAll { it.contains(book.updateUrl) }
        BookPref.bookCollection.add(book.toString())
        Timber.d("Saved book: ${book.db}")
    }

}
