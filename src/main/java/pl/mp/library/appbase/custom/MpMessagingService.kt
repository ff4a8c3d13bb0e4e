/*
 * Logs each new Firebase Cloud Messaging registration token after the base service handles it.
 */
package pl.mp.library.appbase.custom

import com.google.firebase.messaging.FirebaseMessagingService
import timber.log.Timber

class MpMessagingService: FirebaseMessagingService()  {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.i("FCM token: $token")
    }
}
