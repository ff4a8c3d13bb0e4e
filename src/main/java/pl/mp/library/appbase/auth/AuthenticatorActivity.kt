/*
 * A base login screen that binds the authorisation layout and offers three sign-in paths, which
 * subclasses pick from in onSubmitButtonClicked: a legacy per-module server login, an
 * activation-code licence login, and a web login that stores a session cookie. The submit button
 * hides the keyboard and enforces the licence checkbox before it delegates. Each path runs on a
 * GlobalScope coroutine. Network calls in legacyLogin and webLogin use the IO dispatcher, while
 * toasts, setResult and afterLogin are posted to the main thread. afterLogin finishes the activity
 * by default and is the hook subclasses override to continue after a login.
 */
package pl.mp.library.appbase.auth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

import pl.mp.library.appbase.R
import pl.mp.library.appbase.Utils
import pl.mp.library.appbase.custom.BaseActivity
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.library.appbase.legacy.TokenWorker
import pl.mp.library.appbase.legacy.Tools
import pl.mp.library.appbase.legacy.UpdateAuthRequest

abstract class AuthenticatorActivity : BaseActivity() {

    /**
     * Assigned in onCreate and read by legacyLogin and webLogin, so those methods must only be
     * called after onCreate.
     */
    protected lateinit var login: EditText
    protected lateinit var password: EditText
    protected abstract fun showLicence()
    protected abstract fun showRegister()
    protected abstract fun resetPassword()
    protected abstract fun onSubmitButtonClicked()

    /**
     * Most views are looked up with ?. so layouts without them still work, but et_login and
     * et_password must exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorisation)
        val termsOfUse = findViewById<TextView>(R.id.tv_licence)
        termsOfUse?.setOnClickListener { showLicence() }
        findViewById<TextView>(R.id.txtRegister)?.setOnClickListener { showRegister() }
        findViewById<TextView>(R.id.txtRegister)?.text = getString(R.string.registry).lowercase()
        findViewById<TextView>(R.id.txtForgottenPass)?.setOnClickListener { resetPassword() }
        login = findViewById(R.id.et_login)
        password = findViewById(R.id.et_password)
        findViewById<Button>(R.id.btn_submit)?.setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(password.windowToken, 0)
            val isLicenceAccepted = findViewById<CheckBox>(R.id.checkLicence)
            // Only an explicitly unchecked box blocks submission. If the layout has no
            // checkLicence view, isChecked is null, which is not false, so submission goes ahead.
            if (isLicenceAccepted?.isChecked == false) {
                showAcceptLicense()
                return@setOnClickListener
            }
            onSubmitButtonClicked()
        }
        // Prefills the login field when the caller passes an account name.
        if (intent.hasExtra("ACCOUNT_NAME")) {
            val resumeLogin = intent.getStringExtra("ACCOUNT_NAME")
            login.setText(resumeLogin)
        }
    }

    private fun showAcceptLicense() {
        AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.info_accept_license_text).setPositiveButton(android.R.string.ok) { dialog, which ->
            dialog.dismiss()
        }.show()
    }

    /**
     * Called on the main thread after a successful login. Subclasses can override it to navigate
     * somewhere instead of just finishing.
     */
    open fun afterLogin() {
        finish()
    }

    /**
     * The login is lowercased before both validation and sending, while the password is used
     * exactly as typed. Any failed check shows a toast and returns before any network work starts.
     */
    fun legacyLogin(defaultModule: String, vararg modules: String) {
        val loginVal = login.text.toString().lowercase()
        if (!Utils.isEmailValid(loginVal)) {
            Toast.makeText(
                    applicationContext, R.string.email_invalid, Toast.LENGTH_SHORT
                  ).show()
            return
        }
        val passwordVal = password.text.toString()
        if (passwordVal.isEmpty()) {
            Toast.makeText(applicationContext, getString(R.string.password_empty), Toast.LENGTH_SHORT).show()
            return
        } else if (!Utils.isPasswordValid(passwordVal)) {
            Toast.makeText(
                    applicationContext, R.string.password_invalid, Toast.LENGTH_LONG
                  ).show()
            return
        }
        // Modules passed explicitly replace the default rather than adding to it. For example,
        // legacyLogin("A") logs in to A, but legacyLogin("A", "B") logs in to B only.
        val modulesToLogIn = if (modules.isEmpty()) arrayOf(defaultModule) else modules
        GlobalScope.launch(Dispatchers.IO) {
            // Modules are logged in one after another in a single coroutine, with empty names
            // skipped. A failure for one module does not stop the later ones.
            modulesToLogIn.filter { it.isNotEmpty() }.forEach { mod ->
                Timber.i("Logging: $mod")
                val result = LoginLegacyServer(
                        applicationContext,
                        loginVal,
                        passwordVal,
                        mod
                                              ).login()
                // The response is checked in order for success, then code, then msg. A bundle with
                // none of these keys is silently ignored.
                if (result.containsKey("drugs_data")) {
                    result.getBundle("drugs_data")?.let { drugResponse ->
                        if (drugResponse.containsKey("success")) {
                            val isSuccess = drugResponse.getBoolean("success")
                            if (isSuccess) {
                                Timber.i("Logging: OK")
                                // Scheduled again for every module that succeeds.
                                TokenWorker.addPeriodicUpdates(applicationContext)
                                launch(Dispatchers.Main) {
                                    Toast.makeText(
                                            applicationContext,
                                            getString(R.string.license_obtained, LegacyServerInfo.get()?.licenseDescr),
                                            Toast.LENGTH_SHORT
                                                  ).show()
                                }
                                // Only the default module's success sets RESULT_OK and calls
                                // afterLogin. Other modules only show the licence toast, so a list
                                // that leaves out the default module never closes the screen on
                                // success.
                                if (mod == defaultModule) {
                                    launch(Dispatchers.Main) {
                                        setResult(Activity.RESULT_OK, intent)
                                        afterLogin()
                                    }
                                }
                            } else if (drugResponse.containsKey("code")) {
                                val errorCode = drugResponse.getString("code", "0")
                                launch(Dispatchers.Main) {
                                    Toast.makeText(
                                            applicationContext,
                                            Tools.getErrorForCode(errorCode.toInt()),
                                            Toast.LENGTH_LONG
                                                  ).show()
                                }
                                // Calls afterLogin without setting RESULT_OK, so the caller sees
                                // the screen close without an OK result.
                                if (errorCode.toInt() == 7 || errorCode.toInt() == 16) {
                                    // These modules are still stored as logged in, with the licence marked invalid
                                    if (listOf("46", "78").contains(mod)) {
                                        LoginLegacyServer.saveData(LegacyServerInfo().apply {
                                            login = loginVal
                                            module = mod
                                            licenceValid = "0"
                                        })
                                        launch(Dispatchers.Main) { afterLogin() }
                                    }
                                }
                            } else if (drugResponse.containsKey("msg")) {
                                // The value is read as a string resource id and passed straight to
                                // Toast, with error_unknown as the fallback.
                                val errorMessage = drugResponse.getInt("msg", R.string.error_unknown)
                                launch(Dispatchers.Main) {
                                    Toast.makeText(
                                            applicationContext,
                                            errorMessage,
                                            Toast.LENGTH_LONG
                                                  ).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs entirely on the main coroutine. It activates the code, and when activation returns
     * resCode 0, it copies the expiration date and result code from a follow-up info call onto the
     * activation response. If a call throws, licenseApiData stays null or keeps the activation
     * values, and the outcome is decided by whatever is left.
     */
    fun codeLogin(code: String, licsId: String) {
        GlobalScope.launch(Dispatchers.Main) {
            Timber.i("Code login")
            // The hardware id is derived from the activation code itself.
            val hw = UpdateAuthRequest.generateHw(code)
            val license = License(
                        cdkey = code, hwno = hw, licsid = licsId
                           )
            var licenseApiData: LicenseResponse? = null
            try {
                licenseApiData = LicensesApi.create().activate(license)
                if (licenseApiData.resCode == 0) {
                    val info = LicensesApi.create().info(LicInfo(license.licsid, license.hwno))
                    licenseApiData.expirationDate = info.expirationDate
                    licenseApiData.resCode = info.resCode
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            // A login without a valid licence is reported as an expired licence
            if (licenseApiData?.isLicenseValid == false && licenseApiData.isLoginOk) {
                licenseApiData.resCode = 22
            }
            // Unlike legacyLogin, RESULT_OK is set here without the intent. LicenseWorker
            // schedules the periodic licence updates.
            if (licenseApiData?.isLoginOk == true) {
                Timber.i("Code login: OK")
                licenseApiData.saveData()
                LicenseWorker.addPeriodicUpdates(applicationContext)
                setResult(Activity.RESULT_OK)
                afterLogin()
            } else {
                // Maps the result code to a message. For example, resCode 15 shows req_limit, and
                // a null response, such as after an exception during activation, falls through to
                // unknown_server_error.
                val msg = when (licenseApiData?.resCode) {
                    1 -> {
                        R.string.license_response_too_many
                    }
                    16 -> {
                        R.string.license_response_invalid_key
                    }
                    2 -> {
                        R.string.license_response_invalid_cdkey
                    }
                    3 -> {
                        R.string.license_response_invalid_phone
                    }
                    15 -> {
                        R.string.license_response_req_limit
                    }
                    20 -> {
                        R.string.license_response_not_found
                    }
                    21 -> {
                        R.string.license_response_future
                    }
                    22 -> {
                        R.string.license_response_expired
                    }
                    26 -> {
                        R.string.license_response_invalid_license
                    }
                    else -> {
                        R.string.unknown_server_error
                    }
                }
                Toast.makeText(this@AuthenticatorActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Sends the raw field values without lowercasing or validation. On success only AppData.cookie
     * is set, and failures are only logged, with no toast, setResult or afterLogin.
     */
    fun webLogin() {
        val login = login.text.toString()
        val password = password.text.toString()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val loginResponse = WebApi.create().login(login, password)
                AppData.cookie = loginResponse.credentials.getCookiesString()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    companion object {
        /**
         * Builds a query string from the installed versionCode. For example, version 120 gives
         * "client=android&version=120".
         */
        fun getLinkParams(ctx: Context): String {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_META_DATA)
            return "client=android&version=${packageInfo.versionCode}"
        }

        /**
         * Drops the stored legacy login for one module and leaves the other modules untouched.
         */
        fun logoutLegacy(module: String) {
            LegacyServerInfo.remove(module)
        }

    }
}
