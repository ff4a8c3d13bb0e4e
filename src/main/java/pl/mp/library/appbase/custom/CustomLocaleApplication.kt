/*
 * Application base that applies LocaleManager's locale to its base context at startup and, after a
 * device configuration change, applies it again and passes the resulting context to AppConfig.
 */
package pl.mp.library.appbase.custom

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import pl.mp.library.appbase.LocaleManager
import pl.mp.library.appbase.kotlin.AppConfig

open class CustomLocaleApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so app-level resources already use the selected locale.
        super.attachBaseContext(LocaleManager.setLocaleContext(base))
    }

    /**
     * Updates locale on application
     *
     * @param newConfig  device config
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppConfig.changeAppConfig(LocaleManager.setLocaleContext(this))
    }
}
