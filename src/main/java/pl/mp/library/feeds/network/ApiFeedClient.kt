/*
 * Retrofit call that fetches Feed items; encoded = true keeps slashes in the path unescaped.
 */
package pl.mp.library.feeds.network

import pl.mp.library.feeds.Feed
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiFeedClient {

    @GET("{url}")
    suspend fun feedAsync(
        @Path(value = "url", encoded = true) url: String
    ): List<Feed>
}
