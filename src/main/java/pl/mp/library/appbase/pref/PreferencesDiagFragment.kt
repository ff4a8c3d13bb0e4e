/*
 * Builds a plain-text diagnostic report and hands it to the email helper, addressed to the support
 * address, when the "prepare_data" preference is tapped. The report joins five section builders in
 * a fixed order: user, app, device, databases, then the stored legacy server entries. Each section
 * starts with a banner header. The companion's setup function creates and registers the
 * Crashlytics user ID that the user section prints, so until it has run the report shows whatever
 * AppData holds.
 */
package pl.mp.library.appbase.pref

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.webkit.WebViewCompat

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import java.util.UUID

import pl.mp.library.appbase.R
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.appbase.kotlin.AppData

import timber.log.Timber

class PreferencesDiagFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences_diag)

        // The report is logged through Timber before the email is sent, and returning true marks
        // the click as handled.
        findPreference<Preference>("prepare_data")?.setOnPreferenceClickListener {
            val msg = createDeviceDataMsg()
            Timber.i(msg)
            LinkHelper.sendEmail(requireActivity(), getString(R.string.support_email), "bribeNex Android - dane diagnostyczne", msg)
            true
        }
    }

    /**
     * The order of the calls here is the order of the sections in the email; the database section
     * adds no trailing blank lines of its own.
     */
    private fun createDeviceDataMsg(): String =
        """${userInfo()}${appInfo()}${deviceInfo()}${databaseInfo()}${accountInfo()}"""

    /**
     * trimIndent removes the shared indentation and the blank first and last lines, so the section
     * ends with the ID line followed by blank lines.
     */
    private fun userInfo(): String = """
            =====================
            Crashlytics info:
            =====================
            ID: ${AppData.crashlyticsId}
            
            
        """.trimIndent()

    private fun appInfo(): String {
        // Running on the application context makes packageName and packageManager refer to this
        // app's own installed package.
        requireContext().applicationContext.run {
            val packageInfo: PackageInfo = this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES)
            // If no WebView package is current, the safe call yields null and the report prints
            // "null" for WEBVIEW.
            return """
            =====================
            App info:
            =====================
            PACKAGE: ${this.packageName}
            VERSION: ${packageInfo.versionCode}
            VERSION NAME: ${packageInfo.versionName}
            WEBVIEW: ${WebViewCompat.getCurrentWebViewPackage(this)?.versionName}
            
            
        """.trimIndent()
        }
    }

    /**
     * BASE VERSION prints the constant Build.VERSION_CODES.BASE, which is 1, so it is the same on
     * every device.
     */
    private fun deviceInfo(): String = """
            =====================
            Device info:
            =====================
            MODEL: ${Build.MODEL}
            MANUFACTURER: ${Build.MANUFACTURER}
            BRAND: ${Build.BRAND}
            BASE VERSION: ${Build.VERSION_CODES.BASE}
            INCREMENTAL: ${Build.VERSION.INCREMENTAL}
            SDK: ${Build.VERSION.SDK_INT}
            RELEASE: ${Build.VERSION.RELEASE}
            FINGERPRINT: ${Build.FINGERPRINT}
            BOARD: ${Build.BOARD}
            HOST: ${Build.HOST}
            
            
        """.trimIndent()

    /**
     * Each legacyServer entry is turned into bytes with the default charset and Base64-encoded;
     * Base64.DEFAULT wraps lines at 76 characters, and entries are separated by a blank line, so
     * an empty list leaves only the header.
     */
    private fun accountInfo(): String {
        return """
            =====================
            Section A:
            =====================
            ${AppData.legacyServer.map { Base64.encodeToString(it.toByteArray(), Base64.DEFAULT) }.joinToString("\n\n")}
            
            
        """.trimIndent()
    }

    /**
     * Size is the database file length integer-divided by 1024, so a 1500-byte file shows "1 KB"
     * and a missing file shows "0 KB"; a null list leaves only the header.
     */
    private fun databaseInfo(): String =
        "=====================\nDatabase info:\n=====================\n" +
            (requireContext().databaseList()?.map { "$it ${requireContext().getDatabasePath(it).length() / 1024} KB" }?.joinToString("\n") ?: "")

    companion object {
        // A new random UUID is made only while the stored ID is empty, so later calls reuse it,
        // and it is passed to Crashlytics on every call.
        fun setupCrashlyticsId() {
            if (AppData.crashlyticsId.isEmpty())
                AppData.crashlyticsId = UUID.randomUUID().toString()

            Firebase.crashlytics.setUserId(AppData.crashlyticsId)
        }
    }
}
