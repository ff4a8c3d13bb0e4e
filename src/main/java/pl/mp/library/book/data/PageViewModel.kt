/*
 * Loads a Room Page by id or by name into pageLiveData from coroutines on a main-dispatcher scope
 * tied to this ViewModel; observers get whichever result posts last, null included, and getPage
 * reads the current value.
 */
package pl.mp.library.book.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Page

class PageViewModel(val app: Application) : AndroidViewModel(app)  {
    /**
     * Parent of uiScope, so cancelling it in onCleared cancels every load launched there.
     */
    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    val pageLiveData = MutableLiveData<Page?>()

    fun loadPage(id: Int) {
        uiScope.launch {
            pageLiveData.postValue(
                BookDatabase.getInstance(app)
                    .dao()
                    .getFullPageById(id)
            )
        }
    }

    fun loadPage(name: String) {
        uiScope.launch {
            pageLiveData.postValue(
                BookDatabase.getInstance(app)
                    .dao()
                    .getFullPageByName(name)
            )
        }
    }

    /**
     * Misses a posted value until the main thread has applied it.
     */
    fun getPage(): Page? = pageLiveData.value

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
