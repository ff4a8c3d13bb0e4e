// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served by Maven Central). Its
// "server" is in-process: a run or test sets the server's values with setServerValues, and
// fetchAndActivate makes them the active values. A value is read from the active values, else from
// the defaults set from an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>).
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {

    private val defaults = ConcurrentHashMap<String, String>()

    @Volatile
    private var active: Map<String, String> = emptyMap()

    @Volatile
    var configSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        configSettings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        // Firebase reads resources through the application it starts with; so does the stand-in.
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        if (key != null && value != null) defaults[key] = value
                        key = null
                        value = null
                    }
                    tag = null
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    /** Fetches the server's values and activates them; the result tells whether they differ from the active ones. */
    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        mainHandler.post {
            val fetched = serverValues
            val changed = fetched != active
            active = fetched
            source.setResult(changed)
        }
        return source.task
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in TRUE_VALUES

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private val shared by lazy { FirebaseRemoteConfig() }

        @Volatile
        private var serverValues: Map<String, String> = emptyMap()

        /**
         * Needs no initialized FirebaseApp, unlike Firebase, whose getInstance throws without one.
         */
        @JvmStatic
        fun getInstance() = shared

        /** Sets the values the stand-in's server hands out on the next fetch. */
        @JvmStatic
        fun setServerValues(values: Map<String, String>) {
            serverValues = values.toMap()
        }
    }
}
