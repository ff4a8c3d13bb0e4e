package pl.mp.library.feeds.network

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFeed {

    /**
     * Base of the feed addresses; FeedConfig.url is the path below it. Must be set before get():
     * Retrofit needs a base URL ending in "/".
     */
    var FEED_LINK = "https://www.portal.example/feed/getMobileFeed/"

    /**
     * Each call builds a new client from FEED_LINK as it is at that moment.
     */
    fun get(ctx: Context): ApiFeedClient {
        return Retrofit.Builder()
            .baseUrl(FEED_LINK)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiFeedClient::class.java)
    }
}
