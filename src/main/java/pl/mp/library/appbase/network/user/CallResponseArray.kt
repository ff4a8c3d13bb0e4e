/*
 * Holds a call response whose result is a JSON array, together with an error flag, a message and a
 * code.
 */
package pl.mp.library.appbase.network.user

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

data class CallResponseArray(var error: Boolean, var message: String? = null, var code: String? = null, var result : JsonArray? = null) {
    inline fun <reified H> parseArrayToList(): List<H> {

        // Reified H lets Gson build typed elements rather than maps.
        val listType = object : TypeToken<List<H>>() {}.type

        return Gson().fromJson(result, listType)
    }
}
