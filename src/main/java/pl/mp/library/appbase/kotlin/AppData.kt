/*
 * Persists app settings as Kotpref-backed SharedPreferences properties, each delegate reading and
 * writing its own key and returning its given default until first written.
 */
package pl.mp.library.appbase.kotlin

import com.chibatching.kotpref.KotprefModel
import java.util.TreeSet

object AppData : // Singleton for data storage
    KotprefModel() {
    /**
     * Makes every property write commit synchronously instead of applying in the background.
     */
    override val commitAllPropertiesByDefault = true

    var hardwareNo by stringPref("")
    val legacyServer by stringSetPref(TreeSet())
    var serverLastCheck by longPref(0L)
    val codeLicense by stringSetPref(TreeSet())
    var cookie by stringPref("")
    var bannerDisplayLimitResetPeriod by intPref(0)
    var bannerJsonDate by stringPref()
    /**
     * Defaults to a fixed ISO-8601 UTC timestamp string.
     */
    var bannerLastCheck by stringPref("2020-01-01T12:00:00Z")
    var lastAppVersion by intPref(1)
    var firstTimeRun by longPref(0L)
    var showDebug by booleanPref(false)
    var crashlyticsId by stringPref("")
}
