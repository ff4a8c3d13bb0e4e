package pl.mp.library.appbase.network.licence

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The licence server: trial configuration, trial requests and subscription end dates. Request
 * bodies other than GET are encrypted by LicensesRequestInterceptor.
 */
interface LicensesApi {

    /**
     * A GET has no body, so this request is not encrypted.
     */
    @GET("trial/{productId}")
    suspend fun trialInfo(@Path("productId") productId: Int): LicenseConfigDays

    /**
     * The nullable return lets an empty response body come back as null instead of failing.
     */
    @POST("trial")
    suspend fun trial(@Body license: License): LicenseResponse?

    @POST("licence")
    suspend fun updateLicence(@Body license: License): LicenseResponse?

    companion object Factory {

        /**
         * Must be set before create(): Retrofit needs a base URL ending in "/". KEY is the Base64
         * AES key of the request encryption (each request sends its own random IV in front); none
         * ships with the app.
         */
        var LICENSES_URL = "https://licence.publisher.example/api/"
        var KEY = ""
        var IV = ""

        // KEY and IV are read once here. A client built before they are set keeps the earlier
        // values.
        fun create(): LicensesApi {
            val client = OkHttpClient.Builder()
                .addInterceptor(LicensesRequestInterceptor(KEY, IV))
                .build()

            return Retrofit.Builder()
                .baseUrl(LICENSES_URL)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .client(client)
                .build()
                .create(LicensesApi::class.java)
        }
    }
}
