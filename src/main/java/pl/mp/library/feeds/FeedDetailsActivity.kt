/*
 * Shows one feed item on its own screen. It reads the Feed from the launching intent's extras,
 * puts its title in the toolbar and passes the same extras to a FeedDetailsFragment placed in the
 * container. The banner module comes from the feed's request path, so the banner matches the
 * item's section.
 */
package pl.mp.library.feeds

import android.os.Bundle
import android.view.MenuItem
import androidx.core.text.parseAsHtml
import pl.mp.library.appbase.custom.BaseActivity
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.appbase.kotlin.BannerDisplay

class FeedDetailsActivity : BaseActivity(), BannerDisplay {

    /**
     * Recomputed from the intent on every read. Without extras it falls back to the INFO banner,
     * and assignments are ignored.
     */
    override var conf: BannerDisplay.BannerDisplayConf
        get() = if (intent.extras != null)
            BannerDisplay.BannerDisplayConf(
                    Feed.FeedData().getBannerModule(
                            getFeed().requestPath ?: ""
                    )
            ) else BannerDisplay.BannerDisplayConf(Banner.INFO)
        set(value) {}

    override fun findContext() = listOf(BannerDisplay.GENERAL_CONTEXT)

    override val layoutId: Int get() = R.id.coordinatorLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)

        lifecycle.addObserver(this)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        displayBanner(this)

        // The title may contain HTML, so it is parsed before being shown.
        supportActionBar?.setTitle(getFeed().title?.parseAsHtml())

        val fragment = FeedDetailsFragment()
        // The fragment receives the same extras, so it reads the same feed argument.
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
    }

    /**
     * Throws if the extras are missing or lack the feed argument.
     */
    private fun getFeed(): Feed = intent.extras!!.let {
        FeedDetailsActivityArgs.fromBundle(it).feed
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes this screen rather than navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
