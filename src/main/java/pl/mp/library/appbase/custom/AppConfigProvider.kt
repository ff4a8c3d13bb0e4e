/*
 * Lets implementers read the shared AppConfig.CONFIG through a default get().
 */
package pl.mp.library.appbase.custom

import pl.mp.library.appbase.kotlin.AppConfig

interface AppConfigProvider {
    fun get() = AppConfig.CONFIG
}
