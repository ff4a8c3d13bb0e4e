/*
 * Declares two suspending JSON POSTs, activate and info, resolved against LICENSES_URL. create()
 * builds a new Retrofit client on each call and reads LICENSES_URL at that moment, so a change
 * reaches only clients built afterwards; the URL must end in "/".
 */
package pl.mp.library.appbase.auth

import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The code licence server: activates a licence code for this device and reads its expiry.
 */
interface LicensesApi {

    @POST("activate")
    suspend fun activate(@Body license: License): LicenseResponse

    @POST("info")
    suspend fun info(@Body info: LicInfo): LicInfoResponse

    companion object Factory {

        var LICENSES_URL = "https://auth.publisher.example/licences/"

        fun create(): LicensesApi {
            return Retrofit.Builder()
                .baseUrl(LICENSES_URL)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .build()
                .create(LicensesApi::class.java)
        }
    }
}
