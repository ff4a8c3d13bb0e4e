/*
 * Wraps one string as a single-field JSON object, serialised without HTML escaping.
 */
package pl.mp.library.appbase.network.licence

import com.google.gson.GsonBuilder

data class Payload(var payload: String ="") {
    override fun toString(): String = GsonBuilder().disableHtmlEscaping().create().toJson(this)
}
