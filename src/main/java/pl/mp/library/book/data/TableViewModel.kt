/*
 * Loads a Room Table, chosen by the navigation arguments, into tableLiveData from a coroutine on a
 * main-dispatcher scope tied to this ViewModel; onCleared cancels the scope's job, cancelling
 * loads still running.
 */
package pl.mp.library.book.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.mp.library.book.TableFragmentArgs
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Table

class TableViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Obtained once at construction and reused for each load.
     */
    val db = BookDatabase.getInstance(app)
    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    val tableLiveData = MutableLiveData<Table?>()

    fun loadTable(args: TableFragmentArgs) {
        uiScope.launch {
            // A non-zero id takes precedence over the table name
            if (args.tableId != 0)
                // For example, tableId 5 queries by id even when tableName is set, while tableId 0
                // falls back to tableName.
                tableLiveData.postValue(
                    db.dao()
                        .getFullTable(args.tableId)
                )
            else
                tableLiveData.postValue(
                    db.dao()
                        .getFullTable(args.tableName)
                )
        }
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
