/*
 * Holds analytics event name constants, an index operator that fetches the FirebaseAnalytics
 * instance for a context, and left zero-padding of ids to a fixed width.
 */
package pl.mp.library.appbase.custom

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

interface Analytics {

    companion object {
        const val APP_MODULE = "app_module"
        const val BANNER_DISPLAY = "banner_display"
        const val BANNER_CLICK = "banner_click"

        operator fun get(context: Context) = FirebaseAnalytics.getInstance(context)

        fun completeWithZeros(id: Long, desiredLength: Int) =
            completeWithZeros(id.toString(), desiredLength)

        fun completeWithZeros(id: String, desiredLength: Int): String {
            // Ids longer than the width throw instead of being cut; an id of exactly the width
            // comes back unchanged.
            if (id.length > desiredLength) {
                throw NumberFormatException("Length of given id is bigger than desired length of result string")
            }

            var result = id
            // One zero is prepended per pass, so 42 with width 5 becomes 00042.
            while (result.length < desiredLength) {
                result = "0$result"
            }
            return result
        }
    }
}
