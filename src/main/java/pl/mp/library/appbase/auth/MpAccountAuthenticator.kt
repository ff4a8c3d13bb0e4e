/*
 * Android account authenticator for the account type "pl.mp", reached by the system account
 * manager through MpAuthService's binder. getAuthToken answers from the cached token, or from a
 * fixed literal token when the account has a stored password. Otherwise it returns an intent that
 * opens the login screen. addAccount always returns such an intent, flagged as adding a new
 * account. The login screen is found at run time among the app's declared activities, and the
 * remaining operations return empty bundles.
 */
package pl.mp.library.appbase.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import timber.log.Timber

class MpAccountAuthenticator(val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * Extra keys read by the login activity from the intents built below.
     */
    companion object {
        const val ACCOUNT_TYPE = "pl.mp"
        const val ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT"
        const val ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE"
        const val ARG_AUTH_TYPE = "AUTH_TYPE"
        const val ARG_ACCOUNT_LOGIN = "ACCOUNT_NAME"
    }

    /** AuthenticatorActivity is abstract: the login screen is the activity the app declares that extends it. */
    private val loginActivity: Class<*>
        get() = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities
            .map { Class.forName(it.name, false, context.classLoader) }
            .first { AuthenticatorActivity::class.java.isAssignableFrom(it) }

    /**
     * Resolves a token in three steps: the cached token, then a fixed literal when a password is
     * stored, then a login intent. For example, an account with no cached token and password "abc"
     * gets a result bundle at once, while one with neither gets KEY_INTENT.
     */
    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {

        if (account == null) {
            // A null account gets an empty bundle, neither a token nor a login intent.
            return Bundle.EMPTY
        }

        val mAccountManager = AccountManager.get(context)

        // Only the cached token is read: asking the account manager for a token would call this
        // authenticator again.
        var authToken: String? = mAccountManager.peekAuthToken(account, authTokenType) ?: ""

        // The elvis default above makes a missing token an empty string, so both cases take this
        // branch.
        if (authToken.isNullOrEmpty()) {
            Timber.i("No token found")
            val password: String? = mAccountManager.getPassword(account)
            if (!TextUtils.isEmpty(password)) {
                authToken = "nowytoken"
            }
        }

        // authToken cannot be null here, since it starts as a non-null string and is only
        // reassigned to a literal.
        if (authToken!!.isNotEmpty()) {
            Timber.d("Token found")
            val result = Bundle()
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken)
            return result
        }

        // The app must declare an activity extending AuthenticatorActivity; otherwise
        // loginActivity's first call throws NoSuchElementException. The response extra lets that
        // activity report its result back to the caller waiting on the account manager.
        val intent = Intent(context, loginActivity).apply {
            putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            putExtra(ARG_ACCOUNT_LOGIN, account.name)
            putExtra(ARG_ACCOUNT_TYPE, account.type)
            putExtra(ARG_AUTH_TYPE, authTokenType)
        }
        return Bundle().apply {
            putParcelable(AccountManager.KEY_INTENT, intent)
        }
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle? {
        // Unlike the re-login intent in getAuthToken, this one carries no account name and sets
        // the adding-new-account flag to true.
        val intent = Intent(context, loginActivity).apply {
            putExtra(ARG_ACCOUNT_TYPE, accountType)
            putExtra(ARG_AUTH_TYPE, authTokenType)
            putExtra(ARG_IS_ADDING_NEW_ACCOUNT, true)
            putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        }
        return Bundle().apply {
            putParcelable(AccountManager.KEY_INTENT, intent)
        }
    }

    /**
     * Feature checks, labels, property editing and credential confirmation or update are not
     * supported: each returns an empty bundle or an empty string.
     */
    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?
    ): Bundle {
        return Bundle.EMPTY
    }

    override fun getAuthTokenLabel(authTokenType: String?): String {
        return ""
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?) =
        Bundle.EMPTY

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?
    ): Bundle {
        return Bundle.EMPTY
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle {
        return Bundle.EMPTY
    }

}
