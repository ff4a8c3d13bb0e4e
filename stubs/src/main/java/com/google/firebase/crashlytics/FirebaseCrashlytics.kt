// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (the served one needs Google's backend and
// start-up plumbing). It sends nothing: it keeps the non-fatal exceptions, log messages and user id
// it is given in memory, where a test can read them, and writes them to the log.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {

    private val recorded = CopyOnWriteArrayList<Throwable>()
    private val messages = CopyOnWriteArrayList<String>()

    @Volatile
    private var user: String? = null

    /** The exceptions recorded so far. */
    val exceptions: List<Throwable>
        get() = recorded

    /** The messages logged so far. */
    val logs: List<String>
        get() = messages

    /** The user id last set, if any. */
    val userId: String?
        get() = user

    fun recordException(throwable: Throwable) {
        recorded += throwable
        Log.w(TAG, "non-fatal exception", throwable)
    }

    fun log(message: String) {
        messages += message
        Log.i(TAG, message)
    }

    fun setUserId(identifier: String) {
        user = identifier
        Log.i(TAG, "user id $identifier")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared by lazy { FirebaseCrashlytics() }

        /**
         * Needs no initialized FirebaseApp, unlike Firebase, whose getInstance throws without one.
         */
        @JvmStatic
        fun getInstance() = shared
    }
}
