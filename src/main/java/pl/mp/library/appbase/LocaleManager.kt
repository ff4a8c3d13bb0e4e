/*
 * Chooses, stores and applies the app's UI language. `init` supplies the supported codes and the
 * fallback code, and both `getLanguage` and `getSavedLang` read them. `getLanguage` returns a
 * saved preference while it is still supported. Otherwise it matches the system's first locale
 * against the supported codes, falls back to the default and saves the result, so later calls
 * reuse it. `setLocaleContext` builds a context with that locale, and `setNewLocale` saves a new
 * choice and then restarts the process.
 */
package pl.mp.library.appbase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.LocaleListCompat
import androidx.preference.PreferenceManager
import timber.log.Timber
import java.util.Locale

object LocaleManager {
    const val LANGUAGE_KEY = "changeLocale"
    /**
     * When null, `getSavedLang` clears any saved value and `getLanguage` returns `DEFAULT_LANG`.
     */
    var SUPPORTED_LANGUAGES: Set<String>? = null
    var DEFAULT_LANG: String = ""

    const val LANGUAGE_ENGLISH = "en"
    const val LANGUAGE_POLISH = "pl"
    const val LANGUAGE_UKRAINIAN = "ua"
    const val LANGUAGE_RUSSIAN = "ru"
    const val LANGUAGE_SPANISH = "es"

    fun init(langs: Set<String>?, defaultLang: String) {
         SUPPORTED_LANGUAGES = langs
         DEFAULT_LANG = defaultLang
     }

    fun getLanguage(ctx: Context): String {
        val savedLang = getSavedLang(ctx)
        if (savedLang.isNotEmpty()) {
            return savedLang
        }

        val languages = SUPPORTED_LANGUAGES
        var language = DEFAULT_LANG
        if (languages != null) {
            // The first code in set iteration order that matches either end of the locale wins.
            // For example, system locale "uk_UA" lowercases to "uk_ua", which ends with "ua". A
            // locale of "pl_PL" becomes "pl_pl", which starts with "pl".
            language = languages.firstOrNull {
                val lang = LocaleListCompat.getDefault().get(0) ?: Locale.getDefault()
                val locale = lang.toString().lowercase(Locale.ROOT)
                locale.startsWith(it) || locale.endsWith(it)
            } ?: DEFAULT_LANG
        }
        // Once this is saved, later calls return it without looking at the system locale again,
        // even if that locale changes.
        saveAppLocale(ctx, language)

        return language
    }

    private fun getSavedLang(ctx: Context): String {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx)
        val lang = sharedPref.getString(LANGUAGE_KEY, "") ?: ""

        // A stored code that is no longer supported is removed at once with `commit`, so detection
        // runs again on this call.
        if (lang.isNotEmpty() && lang !in (SUPPORTED_LANGUAGES ?: setOf())) {
            Timber.i("Removing lang")
            sharedPref.edit().remove(LANGUAGE_KEY).commit()
            return ""
        }

        return lang
    }

    private fun saveAppLocale(ctx: Context, lang: String) {
        Timber.d("Saving lang: $lang")
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx)
        sharedPref.edit().putString(LANGUAGE_KEY, lang).commit()
    }

    fun setLocaleContext(ctx: Context): Context {
        val lang = getLanguage(ctx)
        // The result is empty only when nothing was saved or matched and `DEFAULT_LANG` is empty.
        if (lang.isEmpty()) {
            return ctx
        }

        val res: Resources = ctx.resources
        val conf: Configuration = res.configuration

        val locale = Locale(lang)
        // This also changes the JVM-wide default, so `Locale`-dependent formatting follows the app
        // language as well as the resources.
        Locale.setDefault(locale)
        conf.setLocale(locale)
        conf.setLayoutDirection(locale)
        return ctx.createConfigurationContext(conf)
    }

    fun setNewLocale(activity: Activity, language: String) {
        saveAppLocale(activity, language)
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (intent != null) {
            val restartIntent = Intent.makeRestartActivityTask(intent.component)
            setLocaleContext(activity).startActivity(restartIntent)
            // Killing the process makes the restarted app read the newly saved language. If there
            // is no launch intent, the language is still saved but nothing restarts.
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * This uses a prefix test, so any code starting with "pl" counts as Polish.
     */
    fun checkIfPolish(ctx: Context) = getLanguage(ctx).lowercase(Locale.ROOT).startsWith(LANGUAGE_POLISH)
}
