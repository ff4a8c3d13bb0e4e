/*
 * Sets up the settings screen for one book from the arguments Bundle, then loads the
 * preferences_book layout and wires its entries. The login and licence entries show data from the
 * legacy server record for the current book server ID. A confirmed action deletes that record and
 * sets both summaries to the "none" text in place. There is also a cache-clearing entry and the
 * date the content was last updated.
 */
package pl.mp.library.book

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.google.android.material.snackbar.Snackbar

import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.library.book.data.BookInfo

class BookSettingsFragment : PreferenceFragmentCompat() {
    private var bookId = 0

    private var bookDownload = false

    private var imagesDownloadPath: String? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A missing key leaves 0, false or null, and with no Bundle at all the field defaults
        // stay.
        arguments?.let { args ->
            bookId = args.getInt(PARAM_BOOK_ID)
            bookDownload = args.getBoolean(PARAM_BOOK)
            imagesDownloadPath = args.getString(PARAM_IMAGE_PATH)
        }

        val bookServerId = LoginLegacyServer.getBookServerId(requireContext())
        val book = BookInfo.Book.find(bookId)
        val bookInfo = BookInfo.get(book.id)

        addPreferencesFromResource(R.xml.preferences_book)

        findPreference<Preference>("clearCachePref")?.setOnPreferenceClickListener {
            MPWebView.clearCache(requireContext());
            true
        }

        val loginPref = findPreference<Preference>("loginPref")
        val licPref = findPreference<Preference>("licencePref")
        // When no record exists for the server ID, both entries keep their layout summaries and
        // get no click handlers.
        LegacyServerInfo.get(bookServerId)?.let { info ->
            loginPref?.summary = info.login
            licPref?.summary = info.licenseDescr
            loginPref?.setOnPreferenceClickListener {
                AlertDialog.Builder(requireContext())
                    .setPositiveButton(android.R.string.ok, null)
                    .setTitle(R.string.login)
                    .setMessage(getString(R.string.logged_in_as) + " " + info.login).show()
                true
            }
            licPref?.setOnPreferenceClickListener {
                AlertDialog.Builder(requireContext())
                    .setPositiveButton(android.R.string.ok, null)
                    .setTitle(R.string.license)
                    .setMessage(getString(R.string.license_active) + " " + info.licenseDescr).show()
                true
            }
        }

        val contentUpdatedInfo = findPreference<Preference>("contentUpdated")
        contentUpdatedInfo?.summary = bookInfo.contentUpdated

        findPreference<Preference>("customPref2")?.setOnPreferenceClickListener {
            // setCancelable(false) forces a yes or no choice. On yes, the server ID is read again,
            // the record is removed and the summaries are reset without rebuilding the screen, and
            // a Snackbar confirms the change.
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.activation_data_clear)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    LegacyServerInfo.remove(LoginLegacyServer.getBookServerId(requireContext()))
                    findPreference<Preference>("loginPref")?.summary = getString(R.string.none)
                    findPreference<Preference>("licencePref")?.summary = getString(R.string.none)
                    Snackbar.make(requireView(), R.string.activation_data_cleaned, Snackbar.LENGTH_SHORT).show()

                }
                .setNegativeButton(android.R.string.no) { dialog, _ ->
                    dialog.cancel()
                }.show()
            true
        }
    }

    companion object {
        /**
         * Keys that callers must use in the arguments Bundle; onCreatePreferences reads them.
         */
        const val PARAM_BOOK_ID = "book_id"
        const val PARAM_BOOK = "book"
        const val PARAM_IMAGE_PATH = "image_path"
    }
}
