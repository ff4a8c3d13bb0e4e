/*
 * Stores 7 as the last app version whenever the stored value differs; when it is already 7,
 * nothing happens.
 */
package unnamed

import android.content.Context
import pl.mp.library.appbase.kotlin.AppData

object MigrationUtils {
    fun handleUpdate(ctx: Context) {
        when (AppData.lastAppVersion) {
            7 -> {}
            else -> {
                AppData.lastAppVersion = 7
                return
            }
        }
    }
}
