package pl.mp.library.feeds.data

import kotlinx.coroutines.flow.Flow

import pl.mp.library.feeds.Feed

interface FeedsRepository {
    /**
     * Failures inside Result and thrown exceptions both reach the view model's error.
     */
    suspend fun get(): Flow<Result<List<Feed>>>
}
