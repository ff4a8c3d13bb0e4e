/*
 * Retrofit client that prolongs the web session with a GET sent with the stored cookie, returning
 * the raw response body. No converter is added, so methods can only use Retrofit's built-in types
 * such as ResponseBody. Each create call builds a new OkHttp client with the same timeouts as the
 * login client, plus body-level logging.
 */
package pl.mp.library.appbase.auth

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import pl.mp.library.appbase.kotlin.AppData
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import java.util.concurrent.TimeUnit

interface WebSessionApi {

    @GET("home/prolong_session")
    suspend fun refresh(@Header("Cookie") cookie: String = AppData.cookie): ResponseBody

    companion object Factory {

        fun create(): WebSessionApi {

            val logging = HttpLoggingInterceptor()
            // BODY logs the full headers and bodies of every request and response.
            logging.level = HttpLoggingInterceptor.Level.BODY
            // Replaces the Cookie header's value in log output so the session cookie is not
            // written to logs.
            logging.redactHeader("Cookie")

            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                    .addInterceptor(logging)
                    .build()

            val retrofit = Retrofit.Builder()
                .baseUrl("https://www.portal.example/")
                .client(okHttpClient)
                .build()

            return retrofit.create(WebSessionApi::class.java)
        }
    }
}
