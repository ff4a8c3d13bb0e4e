/*
 * Retrofit client for the login endpoint: it posts credentials as a form and parses the JSON reply
 * into WebCookies with Gson. Each create call builds a new OkHttp client, with a 15-second connect
 * timeout, a 30-second read timeout and retry on connection failure.
 */
package pl.mp.library.appbase.auth

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

interface WebApi {

    /**
     * Sends login and password as URL-encoded form fields; the relative path "login" is appended
     * to the base URL, which ends in a slash.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
            @Field("login") login: String,
            @Field("password") password: String
    ): WebCookies

    companion object Factory {

        fun create(): WebApi {

            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl("https://secure.portal.example/konto/account/")
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .client(okHttpClient)
                .build()

            return retrofit.create(WebApi::class.java)
        }
    }
}
