/*
 * Loads an image by name from the book's Room database and publishes it through LiveData, which
 * getImage also reads directly. Loads run in a main-dispatcher scope whose job is cancelled in
 * onCleared, so pending loads stop with the view model.
 */
package pl.mp.library.book.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Image

class ImageViewModel(app: Application) : AndroidViewModel(app) {

    val db: BookDatabase = BookDatabase.getInstance(app)
    val imageLiveData: MutableLiveData<Image> = MutableLiveData()

    private val viewModelJob: CompletableJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    fun loadImage(name: String) {
        uiScope.launch {
            imageLiveData.postValue(db.dao().getFullImage(name))
        }
    }

    /**
     * Returns null until a load has posted its result.
     */
    fun getImage(): Image? {
        return imageLiveData.value
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

}
