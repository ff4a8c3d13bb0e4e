/*
 * Runs the app's main screen, where a bottom navigation swaps the news and refreshers feeds, the
 * book menu and bookmarks into the nav host container, while About opens a separate activity. The
 * selected tab drives the banner kind, the book context from findContext and, through
 * currentFragment, the feed path in config. Picking a feed tab posts its id, and the observer
 * rebuilds the view model so it reloads from the web with the new path. On create it also shows
 * the first-run free-app and terms dialogs, calls checkUpdate and stores trial licence figures in
 * McmPref.
 */
package com.bribenex.mcmtextbook

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.bribenex.mcmtextbook.paid.ContentAccessUtils
import com.bribenex.mcmtextbook.paid.PaidDialog
import com.google.gson.Gson
import java.util.Date
import kotlinx.coroutines.launch
import pl.mp.library.appbase.custom.BaseActivity
import pl.mp.library.appbase.custom.UpdatableApp
import pl.mp.library.appbase.custom.handleUrlClicks
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.appbase.kotlin.BannerDisplay
import pl.mp.library.appbase.network.licence.LicensesApi
import pl.mp.library.book.BookActivity
import pl.mp.library.book.MenuFragment
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.network.BookWorker
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.feeds.FeedDisplay
import pl.mp.library.feeds.data.FeedConfig
import pl.mp.mcmaster.databinding.ActivityMenuBinding
import pl.mp.mcmaster.R
import timber.log.Timber

class MenuActivity : BaseActivity(), BannerDisplay, UpdatableApp, FeedDisplay {

    private lateinit var binding: ActivityMenuBinding

    override val layoutId = R.id.coordinatorLayoutLayout
    /**
     * Rebuilt on every read from the selected tab: book gives BOOK, refreshers gives REFRESHERS,
     * and news, bookmarks or anything else give INFO. The setter discards assignments, so the
     * value always follows the tab.
     */
    override var conf: BannerDisplay.BannerDisplayConf
        get() = BannerDisplay.BannerDisplayConf(
            when (binding.bottomNavigation.selectedItemId) {
                R.id.book -> Banner.BOOK
                R.id.refreshers -> Banner.REFRESHERS
                else -> Banner.INFO
            }
        ).apply {
            moduleMainScreen = true
        }
        set(_) {}

    /**
     * On the book tab the context is one id, the main page of BookDatabase.BOOK; other tabs use
     * the base result.
     */
    override fun findContext(): List<Int> =
        if (binding.bottomNavigation.selectedItemId == R.id.book) listOf(BookDatabase.BOOK.mainPage) else super.findContext()

    /**
     * Holds the last tab id picked other than About, so the feed path survives a visit to About.
     */
    private val currentFragment = MutableLiveData<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // postValue is delivered later on the main thread, so value can still be null for a while;
        // config covers that by falling back to news.
        currentFragment.postValue(R.id.news)

        // binding must be set before conf, findContext or config is read, since they dereference
        // the lateinit field.
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        lifecycle.addObserver(this)
        checkFreeApp()
        checkUpdate(this)

        fetchLicenseData()

        binding.bottomNavigation.setOnNavigationItemSelectedListener {
            if (it.itemId != R.id.about) {
                currentFragment.postValue(it.itemId)
            }
            changeTabsAppearance(it.itemId)
        }
        // Only the two feed ids rebuild the view model. For example, news to refreshers posts
        // refreshers, the new view model reads config and loads path_refreshers, while book and
        // bookmarks trigger no load.
        currentFragment.observe(this) {
            if (listOf(R.id.news, R.id.refreshers).contains(it)) {
                recreateViewModel(this).refreshFromWeb()
            }
        }
        // The first load uses the current view model, and config falls back to news while the
        // posted value is pending.
        getViewModel(this).refreshFromWeb()
    }

    override val config: FeedConfig
        get() = FeedConfig(getString(
            when (currentFragment.value ?: R.id.news) {
                R.id.news -> R.string.path_news
                R.id.refreshers -> R.string.path_refreshers
                else -> 0
            }
        ))

    override fun onResume() {
        super.onResume()
        handleScreensWhenResume()
    }

    override fun onPause() {
        // The banner is hidden before the base pause runs.
        forceBannerHide(this)
        super.onPause()
    }

    private fun handleScreensWhenResume() {
        // The shown tab's fragment is kept, with its navigation and scroll state; one is built
        // only when none is shown yet.
        changeTabsAppearance(binding.bottomNavigation.selectedItemId,
            replace = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) == null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {// Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.update -> {
                BookWorker.runUpdate(applicationContext)
            }
            R.id.search -> {
                val intent = Intent(this, BookActivity::class.java)
                intent.putExtra("show_search", true)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // request code of the in-app update flow
        if (requestCode == UpdatableApp.REQUEST_UPDATE) {
            handleUpdateResult(this, resultCode)
        }
    }

    /**
     * Every call shows the banner unless showBanner is false and sets the header text for the tab.
     * With replace false, the fragment is still built but not committed.
     */
    private fun changeTabsAppearance(id: Int, showBanner: Boolean = true, replace: Boolean = true): Boolean {
        Timber.d("changeTabsAppearance")
        if (showBanner) displayBanner(this)
        val fragment: Fragment? = when (id) {
            R.id.news -> {
                binding.tvHeader.setText(R.string.title_news_tab)
                // Both feed tabs use the same graph; which feed loads depends only on config via
                // currentFragment.
                NavHostFragment.create(R.navigation.nav_feed)
            }
            R.id.refreshers -> {
                binding.tvHeader.setText(R.string.title_refreshers)
                NavHostFragment.create(R.navigation.nav_feed)
            }
            R.id.book -> {
                binding.tvHeader.setText(R.string.title_textbook)
                MenuFragment()
            }
            R.id.bookmarks -> {
                binding.tvHeader.setText(R.string.title_bookmarks)
                FavFragment()
            }
            R.id.about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                null
            }
            else -> null
        }

        // A fragment is only swapped in when one was built and replace is set. The returned
        // Boolean tells the bottom navigation whether to mark the item as selected, so About and
        // unknown ids leave the current tab highlighted.
        return if (fragment != null) {
            if (replace) supportFragmentManager
                .beginTransaction()
                .replace(R.id.nav_host_fragment, fragment)
                .commit()
            true
        } else false
    }

    /**
     * With a stored book collection, its first entry becomes the current book. Otherwise the paid
     * dialog is shown at most once, because the flag is cleared before showing it.
     */
    private fun checkFreeApp() {
        ContentAccessUtils().showReminderIfApplicable(this)
        if (BookPref.bookCollection.isNotEmpty()) {
            BookDatabase.setBook(BookInfo().fromString(BookPref.bookCollection.first()))
        } else if (McmPref.showFreeAppNotice) {
            McmPref.showFreeAppNotice = false
            PaidDialog().run {
                arguments = bundleOf("screen" to PaidDialog.SCREEN_FIRST_RUN)
                show(supportFragmentManager, "paid_dialog")
            }
        }
        // The dialog cannot be cancelled, so it shows on each launch until Agree stores the
        // acceptance with its time in epoch milliseconds. Quit finishes the activity.
        if (!McmPref.acceptedTerms) {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_terms, null).apply {
                // Link clicks in the message are routed by prefix to the terms or disclaimer page,
                // and any other URL is ignored.
                findViewById<TextView>(android.R.id.message)?.handleUrlClicks { url ->
                    if (url.startsWith("terms"))
                        AboutActivity.showTerms(this@MenuActivity, AboutActivity.TERMS)
                    else if (url.startsWith("disclaimer"))
                        AboutActivity.showTerms(this@MenuActivity, AboutActivity.DISCLAIMER)
                }
            }
            AlertDialog.Builder(this).run {
                setView(view)
                setPositiveButton(R.string.agree) { _, _ -> McmPref.acceptedTerms = true; McmPref.acceptedTermsDate = Date().time }
                setNegativeButton(R.string.quit) { _, _ -> finish() }
                setCancelable(false)
                this
            }.show()
        }
    }

    private fun fetchLicenseData() {
        // The coroutine is cancelled with the activity's lifecycle. runCatching swallows any
        // failure, leaving the stored values unchanged, and a null field is stored as 0.
        lifecycleScope.launch {
            runCatching {
                LicensesApi.create().trialInfo(21696).apply {
                    McmPref.license_daysAfterStart = daysAfterStart ?: 0
                    McmPref.license_daysAfterActivation = daysAfterActivation ?: 0
                    McmPref.license_daysToRegister = daysToRegister ?: 0
                    McmPref.license_remindToSubscribeAfterDays = remindToSubscribeAfterDays ?: 0
                    McmPref.license_remindToSubscribeBeforeExpireDays = remindToSubscribeBeforeExpireDays ?: 0
                    // Logs the whole response as JSON at warning level.
                    Timber.w(Gson().toJson(this))
                }
            }
        }
    }
}
