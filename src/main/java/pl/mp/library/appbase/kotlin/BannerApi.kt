/*
 * Defines a Retrofit service that fetches the banner and highlighted JSON feeds, built by the
 * companion factory with long timeouts and a Gson date pattern. BANNER_LINK must hold a valid base
 * URL before create() is called, because it is read only at that moment. The same pattern serves
 * Gson parsing and getFormatter().
 */
package pl.mp.library.appbase.kotlin

import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

interface BannerApi {

    /**
     * The default name comes from BANNER_FILE when each call is made, so changing it later affects
     * subsequent requests.
     */
    @GET("{file_name}")
    suspend fun getBannersAsync(@Path("file_name") name: String = Factory.BANNER_FILE): BannerResponse

    @GET("highlighted_v1.json")
    suspend fun getHighlightedAsync(): HighlightedResponse

    companion object Factory {

        var BANNER_LINK = ""
        var BANNER_FILE = ""

        private const val JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

        /**
         * Create and return the API service.
         * @return API service
         */
        fun create(): BannerApi {

            val client = OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build()

            val gson = GsonBuilder()
                    .setDateFormat(JSON_DATE_FORMAT)
                    .create()

            return Retrofit.Builder()
                    .baseUrl(BANNER_LINK)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build()
                    .create(BannerApi::class.java)
        }

        /**
         * Returns a new formatter on each call. The 'Z' in the pattern is a quoted literal, so
         * parsing uses the default time zone rather than UTC.
         */
        fun getFormatter(): SimpleDateFormat {
            return SimpleDateFormat(JSON_DATE_FORMAT, Locale.getDefault())
        }
    }
}
