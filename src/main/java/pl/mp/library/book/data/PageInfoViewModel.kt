/*
 * Keeps the current page's info, anchors, bookmark and anchor as LiveData, read back through
 * nullable getters; getParentId resolves the parent page of the info's chapter from the book
 * database.
 */
package pl.mp.library.book.data

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.runBlocking
import pl.mp.library.appbase.custom.FavItem
import pl.mp.library.book.room.Anchor
import pl.mp.library.book.room.BookDatabase

class PageInfoViewModel : ViewModel() {

    val pageLiveData = MutableLiveData<PageInfo>()

    val anchorsLiveData = MutableLiveData<List<Anchor>>()

    val bookmarkLiveData = MutableLiveData<FavItem>()

    var anchor = MutableLiveData<String>()

    val info: PageInfo? get() = pageLiveData.value

    val anchors: List<Anchor>? get() = anchorsLiveData.value

    val bookmark: FavItem? get() = bookmarkLiveData.value

    /**
     * runBlocking holds the caller's thread until the query returns; the result is null when no
     * info is set or no parent page exists.
     */
    fun getParentId(ctx: Context) = runBlocking {
        val info = info ?: return@runBlocking null

        val dao = BookDatabase.getInstance(ctx).dao()
        return@runBlocking dao.getParentPage(info.assignedChapterId)?.id
    }
}
