/*
 * Shares the current page number with observers and tells whether it is the book's main page; with
 * no page set, it reports false.
 */
package pl.mp.library.book.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import pl.mp.library.book.room.BookDatabase

class CurrentPageViewModel: ViewModel() {

    val page = MutableLiveData<Int>()

    fun isMainMenu(): Boolean {
        val mainPage = BookDatabase.BOOK.mainPage
        return page.value?.let {
            it == mainPage
        } ?: false
    }

}
