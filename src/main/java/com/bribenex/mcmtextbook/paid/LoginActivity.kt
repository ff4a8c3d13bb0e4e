/*
 * Adapts the shared AuthenticatorActivity login screen to this app. It wires extra buttons and a
 * help link and requires both fields before the legacy server login. Registration and password
 * reset open external pages through LinkHelper, and a login may be followed by a trial licence
 * request.
 */
package com.bribenex.mcmtextbook.paid

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bribenex.mcmtextbook.AboutActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.mp.library.appbase.auth.AuthenticatorActivity
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.network.licence.License
import pl.mp.library.appbase.network.licence.LicensesApi
import pl.mp.mcmaster.R
import timber.log.Timber
import unnamed.AppFlavour

class LoginActivity : AuthenticatorActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view IDs must exist in the layout set up by the base class, or findViewById returns
        // null here.
        findViewById<View>(R.id.tv_forgot_password).setOnClickListener { resetPassword() }
        findViewById<View>(R.id.btn_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }
        // Makes links embedded in the help text respond to taps.
        findViewById<TextView>(R.id.tv_help).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun showLicence() {
        AboutActivity.showTerms(this, AboutActivity.TERMS)
    }

    override fun onSubmitButtonClicked() {
        // Empty fields only show a short message; the server login runs when both fields are
        // filled.
        if (login.text.isEmpty() || password.text.isEmpty()) {
            Toast.makeText(this, "Enter an email/password", Toast.LENGTH_SHORT).show()
        } else {
            legacyLogin(AppFlavour.serverId)
        }
    }

    override fun showRegister() {
        var link = "https://www.publisher.example/konto/rejestracja/krok-1?lng=en&"
        // Link parameters from the application context are appended after the fixed query string,
        // which already ends with a separator.
        link += getLinkParams(applicationContext)
        LinkHelper.handleDefault(this, link, false)
    }

    override fun resetPassword() {
        var link = "https://www.publisher.example/konto/reset-hasla?lng=en&"
        link += getLinkParams(applicationContext)
        LinkHelper.handleDefault(this, link, false)
    }

    override fun afterLogin() {
            // After log in request a trial licence if the licence server reported "0"
            GlobalScope.launch {
                LegacyServerInfo.get()?.also {
                    // Only a licence flag of exactly "0" triggers the trial request for the
                    // logged-in account.
                    if (it.licenceValid == "0") {
                        Timber.d("Blad serwera licencji")
                        LicensesApi.create().trial(License(it.login, productID = 21696))
                    }
                }
            }
        super.afterLogin()
    }
}
