// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the served one needs Google's
// backend and start-up plumbing). A plain service: with no messaging backend here no token or
// message ever arrives, so onNewToken is called only by whoever hands the service a token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    final override fun onBind(intent: Intent?): IBinder? = null
}
