/*
 * Holds a call response whose result is a JSON object, together with an error flag, a message and
 * a code.
 */
package pl.mp.library.appbase.network.user

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

data class CallResponseObject(var error: Boolean, var message: String? = null, var code: String? = null, var result : JsonObject? = null) {
    inline fun<reified H> parseObject(): H {

        // Reified H keeps the target type available to Gson at runtime.
        val listType = object : TypeToken<H>() {}.type

        return Gson().fromJson(result, listType)
    }
}
