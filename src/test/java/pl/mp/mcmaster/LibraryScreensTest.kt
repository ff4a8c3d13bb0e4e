/*
 * Runs library screens and services with no app screen in front: book settings, diagnostics, the
 * messaging service, the account authenticator and LocaleManager. host adds a fragment to a bare
 * AppCompatActivity. row, summary and tap find preference rows by their title in that single
 * PreferenceFragmentCompat's list. AppData, McmPref and BookPref are cleared before and after each
 * test. The locale test puts the device locale and LocaleManager's settings back in a finally
 * block, because both are process-wide.
 */
package pl.mp.mcmaster

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.paid.LoginActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pl.mp.library.appbase.LocaleManager
import pl.mp.library.appbase.auth.MpAccountAuthenticator
import pl.mp.library.appbase.auth.MpAuthService
import pl.mp.library.appbase.custom.MpMessagingService
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.pref.PreferencesDiagFragment
import pl.mp.library.book.BookSettingsFragment
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref

/** Issue 12: library screens and services that the app itself does not open, in a plain host. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    @After
    fun clearPrefs() = listOf(AppData, McmPref, BookPref).forEach { it.clear() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * commitNow adds the fragment at once; idle then runs whatever it posts.
     */
    private fun host(fragment: Fragment): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
    }

    /**
     * Needs exactly one fragment in the host and exactly one laid-out row with that title. Rows
     * without a title view are skipped through the safe call.
     */
    private fun AppCompatActivity.row(title: String): View =
        (supportFragmentManager.fragments.single() as PreferenceFragmentCompat).listView.children
            .single { it.findViewById<TextView>(android.R.id.title)?.text == title }

    private fun AppCompatActivity.summary(title: String) = row(title).findViewById<TextView>(android.R.id.summary).text.toString()

    private fun AppCompatActivity.tap(title: String) = row(title).performClick().also { idle() }

    /**
     * Reads the message text of the most recent AlertDialog.
     */
    private fun latestMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Collects the text of every TextView under the view, depth first, so a message anywhere in
     * the window can be found.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) children.flatMap { it.texts() }.toList() else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun bookSettingsShowTheBookServerLoginAndClearCacheAndActivationData() {
        // the book server id of an English device is ""
        AppData.legacyServer.add(Gson().toJson(LegacyServerInfo().apply { module = ""; login = "reader@mail.example"; licenseDescr = "2024-2025" }))
        // The collection stores book 78 as its toString form, with the db file name and the
        // content update date.
        BookPref.bookCollection.add(BookInfo().apply { id = 78; db = "b78"; contentUpdated = "2024-05-01" }.toString())
        val a = host(BookSettingsFragment().apply { arguments = bundleOf(BookSettingsFragment.PARAM_BOOK_ID to 78) })

        assertEquals("2024-05-01", a.summary("Content updated"))
        assertEquals("reader@mail.example", a.summary("Login"))
        assertEquals("2024-2025", a.summary("Licence"))
        // Tapping Login or Licence opens a dialog that repeats the stored value.
        a.tap("Login")
        assertEquals("Logged in as reader@mail.example", latestMessage())
        a.tap("Licence")
        assertEquals("Active licence: 2024-2025", latestMessage())

        a.tap("Clear cache")
        assertEquals("OK", ShadowToast.getTextOfLatestToast())

        // Confirming removes the record under the empty module id. Both summaries fall back to
        // None, and a notice appears somewhere in the window.
        a.tap("Remove login data")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(LegacyServerInfo.get(""))
        assertEquals("None", a.summary("Login"))
        assertEquals("None", a.summary("Licence"))
        assertTrue(a.window.decorView.texts().contains("Login and licence data removed."))
    }

    @Test
    fun diagnosticsReportGoesToSupportByEmailWithTheStoredCrashlyticsId() {
        // A second setup call must keep the first id, a 36-character value that is also set as the
        // Crashlytics user id.
        PreferencesDiagFragment.setupCrashlyticsId()
        val id = AppData.crashlyticsId
        PreferencesDiagFragment.setupCrashlyticsId()
        assertEquals(36, id.length)
        assertEquals(id, AppData.crashlyticsId)
        assertEquals(id, FirebaseCrashlytics.getInstance().userId)

        // Stored as raw JSON so that the report can be checked for its Base64 form.
        val login = """{"module":"78","login":"reader@mail.example","licenceValid":"0"}"""
        AppData.legacyServer.add(login)
        // An empty database file, whose size the report must list.
        app.openOrCreateDatabase("local_app_data", 0, null).close()
        val a = host(PreferencesDiagFragment())
        a.tap("Send diagnostic data")

        // The report goes out as a chooser wrapping an ACTION_SEND mail with the report as its
        // text.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("support@publisher.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val report = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each part doubles as its own failure message. The login record is expected
        // Base64-encoded and trimmed of the newline that Base64.DEFAULT appends.
        for (part in listOf("ID: $id", "PACKAGE: com.bribenex.mcmtextbook", "VERSION NAME: 1.07", "MODEL: ", "Database info",
                "Section A", Base64.encodeToString(login.toByteArray(), Base64.DEFAULT).trim()))
            assertTrue(part, report.contains(part))
        // The database size is reported as a whole number of KB.
        assertTrue(report, report.contains(Regex("local_app_data \\d+ KB")))
    }

    @Test
    fun messagingServiceLogsTheNewToken() {
        // setupService creates the service, and onNewToken is called on it directly.
        Robolectric.setupService(MpMessagingService::class.java).onNewToken("fcm-123")
        assertTrue(ShadowLog.getLogs().any { it.msg == "FCM token: fcm-123" })
    }

    @Test
    fun authenticatorAnswersWithTheTokenAPasswordTokenOrTheAppsLoginScreen() {
        val service = Robolectric.setupService(MpAuthService::class.java)
        // Binding with the authenticator action must return a binder.
        assertNotNull(service.onBind(Intent("android.accounts.AccountAuthenticator")))
        val auth = service.authenticator
        val am = AccountManager.get(app)
        // a token that isn't cached is not asked of the account manager (which would fail here): the login screen answers
        assertNotNull(auth.getAuthToken(null, Account("d@mail.example", "pl.mp"), "full", null)!!.getParcelable<Intent>(AccountManager.KEY_INTENT))
        // Registers the account type and three accounts: one with a cached token, one with only a
        // password and one with neither.
        shadowOf(am).addAuthenticator(MpAccountAuthenticator.ACCOUNT_TYPE)
        val (withToken, withPassword, bare) = listOf("a", "b", "c").map { Account("$it@mail.example", "pl.mp").also { acc -> shadowOf(am).addAccount(acc) } }
        am.setAuthToken(withToken, "full", "tok")
        am.setPassword(withPassword, "secret")

        assertEquals("tok", auth.getAuthToken(null, withToken, "full", null)!!.getString(AccountManager.KEY_AUTHTOKEN))
        // The account with only a password is expected to get the authenticator's fixed token
        // string.
        assertEquals("nowytoken", auth.getAuthToken(null, withPassword, "full", null)!!.getString(AccountManager.KEY_AUTHTOKEN))
        // A null account gets an empty bundle rather than an error.
        assertTrue(auth.getAuthToken(null, null, "full", null)!!.isEmpty)

        // An account with neither token nor password gets a LoginActivity intent carrying its
        // login and the requested auth type.
        val login = auth.getAuthToken(null, bare, "full", null)!!.getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals("c@mail.example", login.getStringExtra(MpAccountAuthenticator.ARG_ACCOUNT_LOGIN))
        assertEquals("full", login.getStringExtra(MpAccountAuthenticator.ARG_AUTH_TYPE))

        // addAccount also answers with LoginActivity, flagged as adding a new account;
        // resolveActivity shows that intent resolves to a declared activity.
        val add = auth.addAccount(null, "pl.mp", "full", null, null)!!.getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(LoginActivity::class.java.name, add.component?.className)
        assertTrue(add.getBooleanExtra(MpAccountAuthenticator.ARG_IS_ADDING_NEW_ACCOUNT, false))
        assertNotNull(app.packageManager.resolveActivity(add, 0))
    }

    @Test
    fun localeManagerDetectsKeepsDropsAndAppliesTheLanguage() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Kept so the finally block can restore the device locale.
        val device = Locale.getDefault()
        try {
            // Supported languages are en, pl and ua, with en as the fallback. With nothing saved,
            // a Ukrainian device locale (uk) maps to ua, and that choice is saved.
            LocaleManager.init(setOf("en", "pl", "ua"), "en")
            prefs.edit().clear().commit()
            Locale.setDefault(Locale("uk", "UA"))
            assertEquals("ua", LocaleManager.getLanguage(app))
            assertEquals("ua", prefs.getString(LocaleManager.LANGUAGE_KEY, null))
            // the saved language wins over the device
            Locale.setDefault(Locale("pl", "PL"))
            assertEquals("ua", LocaleManager.getLanguage(app))
            // an unsupported saved language is dropped and the device decides again
            prefs.edit().putString(LocaleManager.LANGUAGE_KEY, "de").commit()
            assertEquals("pl", LocaleManager.getLanguage(app))
            prefs.edit().clear().commit()
            Locale.setDefault(Locale.GERMANY)
            // A German device with nothing saved falls back to en.
            assertEquals("en", LocaleManager.getLanguage(app))

            prefs.edit().putString(LocaleManager.LANGUAGE_KEY, "pl").commit()
            // setLocaleContext returns a context configured for the saved pl and also changes the
            // default locale.
            assertEquals("pl", LocaleManager.setLocaleContext(app).resources.configuration.locales[0].language)
            assertEquals("pl", Locale.getDefault().language)

            // With no supported set and an empty fallback, setLocaleContext hands back the same
            // context unchanged.
            LocaleManager.init(null, "")
            assertSame(app, LocaleManager.setLocaleContext(app))
        } finally {
            // Restores a single-language setup and the device locale so later tests are not
            // affected.
            LocaleManager.init(setOf("en"), "en")
            Locale.setDefault(device)
        }
    }
}
