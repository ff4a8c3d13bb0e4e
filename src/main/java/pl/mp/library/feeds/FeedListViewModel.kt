/*
 * Holds the feed list shown on screen and refreshes it from the repository's stream of results.
 * refreshFromWeb collects that stream in uiScope. On each success it tags every feed with the
 * config URL and keeps a full copy that filterFeeds searches. Feeds and failure messages go out
 * through the list and error LiveData. viewId holds the chosen item layout, and clearing the model
 * cancels every coroutine started in uiScope.
 */
package pl.mp.library.feeds

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import java.io.EOFException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import pl.mp.library.feeds.data.FeedConfig
import pl.mp.library.feeds.data.FeedsRepository

import timber.log.Timber

class FeedListViewModel(var repository: FeedsRepository, var config: FeedConfig) : ViewModel() {
    /**
     * Parent of every coroutine in uiScope; cancelling it in onCleared also stops a refresh that
     * is still collecting.
     */
    private val viewModelJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    val list = MutableLiveData<List<Feed>>()
    /**
     * Unfiltered feeds from the latest successful result; filterFeeds posts subsets of it to list,
     * so it is replaced on every success.
     */
    private val fullList: MutableList<Feed> = mutableListOf()
    val viewId = MutableLiveData<Int>()
    val error = MutableLiveData<String>()
    private var refreshJob: Job? = null

    fun refreshFromWeb() {
        // The store's stream never ends, so the previous refresh's collector is cancelled first.
        refreshJob?.cancel()
        refreshJob = uiScope.launch {
            try {
                repository.get().collect { r ->
                    r.onSuccess {
                        // Each feed records the config URL it was loaded from before it is shown.
                        it.forEach { feed -> feed.requestPath = config.url }
                        list.postValue(it)
                        fullList.clear()
                        fullList.addAll(it)
                    }
                    r.onFailure { error.postValue(it.message) }
                }
            } catch (ex: CancellationException) {
                // Cancellation by a newer refresh or by onCleared is only logged, so no error
                // message appears for it.
                Timber.w(ex)
            } catch (ex: EOFException) {
                Timber.w(ex)
                error.postValue("Wrong feed / corrupted data (${ex.message})")
            } catch (ex: Exception) {
                Timber.e(ex)
                error.postValue(ex.message)
            }
        }
    }

    fun setViewId(id: Int) {
        viewId.postValue(id)
    }

    fun currentViewId(): Int {
        // setViewId uses postValue, which applies later on the main thread, so right after it this
        // may still return the old id; with nothing set it falls back to the news item layout.
        return viewId.value ?: R.layout.item_news
    }

    // Matches the query against title, brief, keywords and author
    fun filterFeeds(query: String) {
        Timber.i("Query: $query")
        if (query.isEmpty()) {
            // An empty query restores the full list from the last successful load.
            list.postValue(fullList)
        } else {
            val filteredList = fullList.filter {
                // Missing fields become empty strings or lists, so a feed with none of them never
                // matches a non-empty query.
                val title = it.title ?: ""
                val brief = it.brief ?: ""
                // Keywords are joined with commas, so a query such as "a,b" matches the keywords
                // ["a", "b"] across their boundary.
                val keywords = it.keywords ?: listOf()
                val author = it.author ?: ""
                // Only the feed fields are lowercased: the search view passes the query lowercased.
                title.lowercase().contains(query) ||
                    brief.lowercase().contains(query) ||
                    keywords.joinToString(",").lowercase().contains(query) ||
                    author.lowercase().contains(query)
            }
            list.postValue(filteredList)
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    /**
     * Builds the view model from the given repository and config, whatever class is requested.
     */
    class Factory(private val repository: FeedsRepository, private val config: FeedConfig) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FeedListViewModel(repository, config) as T
        }
    }
}
