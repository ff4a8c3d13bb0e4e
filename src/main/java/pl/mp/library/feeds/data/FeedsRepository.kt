package pl.mp.library.feeds.data

import kotlinx.coroutines.flow.Flow

import pl.mp.library.feeds.Feed

interface FeedsRepository {
    /**
     * Failures inside Result are ignored by the view model; only thrown exceptions reach its
     * error.
     */
    suspend fun get(): Flow<Result<List<Feed>>>
}
