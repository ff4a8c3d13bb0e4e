/*
 * Bound service that creates MpAccountAuthenticator in onCreate, before onBind hands its binder to
 * the account manager.
 */
package pl.mp.library.appbase.auth

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MpAuthService : Service() {
    lateinit var authenticator: MpAccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = MpAccountAuthenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder? {

        return authenticator.iBinder
    }
}
