/*
 * Holds the app configuration read from Firebase Remote Config. changeAppConfig finds a string
 * resource naming the remote key and parses that key's JSON through create, which also attaches a
 * Platform parsed from the android_config key. The result lives in the shared mutable CONFIG,
 * which each changeAppConfig call first resets to defaults. Platform picks an applicable update,
 * and the instance methods split the banner URL and rewrite book URLs for debug content.
 */
package pl.mp.library.appbase.kotlin

import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class AppConfig(
    var books_list: List<String> = listOf(),
    var banners_url: String = "",
    var platform: Platform? = null
) {

    companion object {
        const val RES_NAME = "firebase_app_config_name"

        var CONFIG = AppConfig()

        /**
         * The arguments go through JSON so the result also gets its Platform from remote config,
         * as the JSON overload does.
         */
        fun create(books_list: List<String>, banners_url: String) = Gson().toJson(AppConfig(books_list, banners_url), AppConfig::class.java).run { create(this) }

        fun create(json: String): AppConfig {
            val ac = Gson().fromJson(json, AppConfig::class.java)
            ac.platform = Gson().fromJson(FirebaseRemoteConfig.getInstance().getString("android_config"), Platform::class.java)
            return ac
        }

        fun getPackageInfo(ctx: Context): PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

        fun changeAppConfig(ctx: Context, contentDebug: Boolean = false): AppConfig {
            CONFIG = AppConfig()
            // getIdentifier returns 0 when the resource is missing, leaving CONFIG at its
            // defaults.
            val resId = ctx.resources.getIdentifier(AppConfig.RES_NAME, "string", ctx.packageName)
            if (resId != 0) {
                val conf = FirebaseRemoteConfig.getInstance().getString(ctx.getString(resId))
                CONFIG = create(conf)
                AppConfig.CONFIG.setBooksDebug(contentDebug)
            }
            return CONFIG
        }
    }


    inner class Platform {
        var updates: List<Update> = listOf()
        /**     "android_config": {
        "banner_change_time": 30,
        "updates": [ {
        "minApi": 15,
        "version": 2,
        "updatePriority": 1
        }, {
        "minApi": 15,
        "version": 3,
        "updatePriority": 1
        }]
        }
         */

        @SerializedName("banner_change_time")
        var bannerTimeout: Int = 30

        /**
         * Keeps updates whose minApi fits the device and whose version is at most the installed
         * versionCode. It then takes the lowest updatePriority, breaking ties by the lowest
         * version, and returns null if none fit.
         */
        fun findUpdate(ctx: Context) =
            updates.filter { it.minApi <= Build.VERSION.SDK_INT && it.version <= getPackageInfo(ctx).versionCode }.sortedWith(compareBy(Update::updatePriority, Update::version)).firstOrNull()
    }

    inner class Update {
        var minApi: Int = 0
        var version: Int = 0
        var updatePriority: Int = 0
    }


    fun getBannerPath() = banners_url.substringBefore(getBannerName())

    fun getBannerName() = Uri.parse(banners_url)?.lastPathSegment ?: ""

    fun getBooksUrlsString(): String = Gson().toJson(books_list.toTypedArray(), Array<String>::class.java)

    /**
     * Toggles each URL: one containing test/ loses it, and the others get update.xml replaced by
     * test/update.xml. Does nothing when disabled.
     */
    fun setBooksDebug(enable: Boolean) {
        if (enable) {
            books_list = books_list.map {
                if (it.contains("test/"))
                    it.replace("test/", "")
                else
                    it.replace("update.xml", "test/update.xml")
            }
        }
    }

}
