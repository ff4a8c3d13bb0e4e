/*
 * Serves the configured feed list by pairing a network fetcher with a local database through a
 * Store. The fetcher downloads from feedConfig.url. The writer stamps each fetched feed before
 * replacing the stored rows for that URL, and the reader streams those rows back. get() maps each
 * Store response to a Result.
 */
package pl.mp.library.feeds.data

import com.dropbox.android.external.store4.Fetcher
import com.dropbox.android.external.store4.SourceOfTruth
import com.dropbox.android.external.store4.Store
import com.dropbox.android.external.store4.StoreBuilder
import com.dropbox.android.external.store4.StoreRequest
import com.dropbox.android.external.store4.StoreResponse
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import pl.mp.library.feeds.Feed
import pl.mp.library.feeds.db.FeedsLocalDataSource
import pl.mp.library.feeds.network.ApiFeedClient
import timber.log.Timber

class FeedsRepositoryImpl(
    private val localDataSource: FeedsLocalDataSource,
    private val remoteDataSource: ApiFeedClient,
    private val feedConfig: FeedConfig
) : FeedsRepository {

    /**
     * The String key is ignored by the fetcher, reader, writer and deleteAll, so feedConfig.url
     * alone selects which feeds are read and written.
     */
    private val store: Store<String, List<Feed>> = StoreBuilder.from<String, List<Feed>, List<Feed>>(
        fetcher = Fetcher.of { _: String ->
            remoteDataSource.feedAsync(feedConfig.url)
        },
        sourceOfTruth = SourceOfTruth.of(
            reader = { _: String -> localDataSource.read(feedConfig.url) },
            writer = { _: String, feeds: List<Feed> ->
                // Tag each feed with its source URL and its position in the response
                feeds.forEachIndexed { index, feed ->
                    feed.requestPath = feedConfig.url
                    // The index keeps the response order. For example, the third feed in the
                    // response is stored with jsonPosition 2.
                    feed.jsonPosition = index
                }
                localDataSource.update(feeds, feedConfig.url)
            },
            deleteAll = { localDataSource.deleteByRequestUrl(feedConfig.url) }
        )
    ).build()

    override suspend fun get(): Flow<Result<List<Feed>>> = flow {
        // With refresh set to true, stored feeds are emitted first and a network fetch is still
        // started. Its result reaches collectors through the writer and reader.
        store.stream(StoreRequest.cached("feeds", true))
            .flowOn(Dispatchers.IO)
            .collect {
                // Loading responses are only logged. NoNewData yields a successful empty list,
                // which collectors cannot tell apart from an empty feed.
                when (it) {
                    is StoreResponse.Data -> {
                        val data = it.value
                        Timber.d("Store: data from ${it.origin} with ${data.size} elements")
                        emit(Result.success(data))
                    }

                    is StoreResponse.Loading -> Timber.d("Store: loading from ${it.origin}")
                    is StoreResponse.Error -> {
                        Timber.d("Store: error from ${it.origin}\n${it.errorMessageOrNull()}")
                        // The error details reach only the log line above, so the emitted failure
                        // carries an empty message.
                        emit(Result.failure(Exception("")))
                    }

                    is StoreResponse.NoNewData -> emit(Result.success(emptyList()))
                }
            }
    }.flowOn(Dispatchers.IO)
}
