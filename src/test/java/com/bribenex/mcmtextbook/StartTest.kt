/*
 * Robolectric tests of what happens when the app starts from its launcher intent. launch resolves
 * that intent, starts MainActivity with it, and polls until that activity starts another one,
 * returning the next intent. The first test checks that this next intent leads to MenuActivity
 * showing the news tab header. The second test runs startup twice around a change of remote config
 * server values and reads the resulting AppConfig.
 */
package com.bribenex.mcmtextbook

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.mcmaster.R

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun launch(): Intent {
        val app = ApplicationProvider.getApplicationContext<McMasterApp>()
        // The !! fails if the package manager finds no launcher activity for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use {
            val deadline = System.currentTimeMillis() + 10_000
            var next: Intent? = null
            // Polls every 50 ms for up to 10 s and drains the main looper each time, so tasks
            // posted by MainActivity can run. If nothing has been started by then, next!! throws
            // NullPointerException.
            while (next == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
                next = shadowOf(app).nextStartedActivity
            }
            return next!!
        }
    }

    @Test
    fun launcherOpensMainMenuOnNewsTab() {
        val next = launch()
        assertEquals(MenuActivity::class.java.name, next.component!!.className)
        ActivityScenario.launch<MenuActivity>(next).onActivity {
            assertEquals(it.getString(R.string.title_news_tab), it.findViewById<TextView>(R.id.tv_header).text.toString())
        }
    }

    @Test
    fun remoteConfigDefaultsThenServerValuesReachAppConfig() {
        val app = ApplicationProvider.getApplicationContext<McMasterApp>()
        val key = app.getString(R.string.firebase_app_config_name)
        // With empty server values, AppConfig is expected to hold its default books list and
        // banner path after startup.
        FirebaseRemoteConfig.setServerValues(mapOf())
        launch()
        assertEquals(listOf("http://localhost/b78/update.xml"), AppConfig.CONFIG.books_list)
        assertEquals("http://localhost/banners/", AppConfig.CONFIG.getBannerPath())

        // The JSON is stored under the key read from firebase_app_config_name. After the relaunch,
        // the test expects the file part of banners_url to be the banner name.
        FirebaseRemoteConfig.setServerValues(mapOf(key to """{"books_list":["http://localhost/b78/new/update.xml"],"banners_url":"http://127.0.0.1/b.json"}"""))
        launch()
        assertEquals(listOf("http://localhost/b78/new/update.xml"), AppConfig.CONFIG.books_list)
        assertEquals("b.json", AppConfig.CONFIG.getBannerName())
    }
}
