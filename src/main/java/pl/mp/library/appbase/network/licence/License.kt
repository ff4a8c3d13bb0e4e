/*
 * Mutable licence terms where every field has a default, so an instance can start empty and be
 * filled later.
 */
package pl.mp.library.appbase.network.licence

import androidx.annotation.Keep
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Keep
data class License(var login: String = "",
                   var daysAfterStart: Int? = null,
                   var daysAfterActivation: Int? = null,
                   var toDate: String? = null,
                   var productID: Int? = null) {
    /**
     * Stores the epoch-millisecond time in toDate as a yyyy-MM-dd string, using the default time
     * zone.
     */
    fun setDate(date: Long) {
        toDate = SimpleDateFormat("yyyy-MM-dd", Locale("pl_PL"))
                .format(Date(date))
    }
}
