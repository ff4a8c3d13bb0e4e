/*
 * Gson model of the login reply, whose cookies object is flattened into one Cookie header value.
 */
package pl.mp.library.appbase.auth

import com.google.gson.JsonObject

data class WebCookies(
        val success: Boolean,
        val credentials: Credentials
) {
    data class Credentials(
            val cookies: JsonObject
    ) {
        /**
         * Joins each entry as key=value with "; " and then drops the final "; ". The value is
         * JsonElement.toString, so string values keep their quotes: {"a":"1","b":2} gives a="1";
         * b=2. An empty object gives "".
         */
        fun getCookiesString(): String {

            var cookieString = ""
            cookies.entrySet().forEach {
                cookieString += it.key + "=" + it.value + "; "
            }

            cookieString = cookieString.dropLast(2)
            return cookieString
        }
    }
}
