// Stand-in for Firebase Analytics' FirebaseAnalytics (the served one needs Google's backend and
// start-up plumbing). It sends nothing: it keeps the events and user properties it is given in
// memory, where a test can read them, and writes each to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    object Event {
        const val VIEW_ITEM = "view_item"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_CATEGORY = "item_category"
    }

    private val loggedEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()
    private val properties = ConcurrentHashMap<String, String>()

    /** The events logged so far: name and a copy of the parameters. */
    val events: List<Pair<String, Bundle?>>
        get() = loggedEvents

    /** The user properties set so far. */
    val userProperties: Map<String, String>
        get() = properties

    fun logEvent(name: String, params: Bundle?) {
        val copy = params?.let { Bundle(it) }
        loggedEvents += name to copy
        Log.i(TAG, "event $name ${copy ?: ""}")
    }

    fun setUserProperty(name: String, value: String?) {
        if (value == null) properties.remove(name) else properties[name] = value
        Log.i(TAG, "user property $name = $value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val shared by lazy { FirebaseAnalytics() }

        /**
         * The context is ignored and one instance serves all; unlike the library, nothing is sent.
         */
        @JvmStatic
        fun getInstance(context: Context) = shared
    }
}
