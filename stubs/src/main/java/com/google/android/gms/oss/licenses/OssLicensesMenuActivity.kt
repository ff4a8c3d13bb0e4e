// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses, not served
// by Maven Central). A plain screen that lists the libraries the app is built with, grouped by
// licence, as text built in code (the stubs have no resources).
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open source licenses"
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            text = LICENCES.entries.joinToString("\n\n") { (licence, libraries) ->
                licence + "\n" + libraries.joinToString("\n") { "  • $it" }
            }
        }
        setContentView(ScrollView(this).apply { addView(text) })
    }

    private companion object {
        /**
         * A fixed list; the library's screen reads licences gathered at build time.
         */
        val LICENCES = linkedMapOf(
            "Apache License 2.0 (https://www.apache.org/licenses/LICENSE-2.0)" to listOf(
                "AndroidX (AppCompat, Core, Fragment, Lifecycle, Navigation, Preference, RecyclerView, " +
                        "Room, WebKit, WorkManager and others)",
                "Material Components for Android",
                "Gson",
                "Retrofit",
                "OkHttp",
                "Timber",
                "Kotpref",
                "Store",
                "OkDownload",
                "Kotlin standard library",
                "kotlinx.coroutines"
            ),
            "BSD-like licence, with parts under MIT and Apache License 2.0 " +
                    "(https://github.com/bumptech/glide/blob/master/LICENSE)" to listOf("Glide")
        )
    }
}
