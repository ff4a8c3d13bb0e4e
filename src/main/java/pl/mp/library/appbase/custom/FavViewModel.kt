/*
 * Loads every saved favourite once, when the view model is created, sorted by type. It keeps that
 * list in allFavs next to lastType, the type currently shown. Favourites added later are not
 * picked up by this instance.
 */
package pl.mp.library.appbase.custom

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.Fav

class FavViewModel(application: Application) : AndroidViewModel(application) {
    val allFavs: MutableLiveData<List<Fav>> = MutableLiveData()
    val lastType: MutableLiveData<Int> = MutableLiveData()

    init {
        loadAllFavs(application)
    }

    private fun loadAllFavs(application: Application) {
        val favs = AppDb.getInstance(application).dao().getAllFavs()
                .sortedBy { it.type }
        allFavs.postValue(favs)
    }
}
