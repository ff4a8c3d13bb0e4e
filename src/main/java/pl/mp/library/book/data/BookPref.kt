/*
 * Holds the book module's saved settings as Kotpref shared preferences, such as text zoom,
 * download state and last book.
 */
package pl.mp.library.book.data

import com.chibatching.kotpref.KotprefModel

object BookPref: KotprefModel() {
    /**
     * Every property write is committed at once instead of applied in the background.
     */
    override val commitAllPropertiesByDefault = true

    var bookDownloadCompleted by booleanPref(false)
    var bookImagesPath by stringPref()
    var bookTextZoom by intPref(100)
    val bookCollection by stringSetPref()
    val bookFreeContent by stringSetPref()
    var bookFree by booleanPref(true)
    var lastBook by stringPref()
}
