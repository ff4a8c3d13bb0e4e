/*
 * Shows the saved bookmarks with one tab per favourite type, and shows a FavFragment for the
 * selected type. The view model's allFavs list builds the tabs. Selecting a tab posts its id into
 * lastType, and observing lastType swaps in a new fragment for that type. Subclasses supply the
 * tab title for each type and the intent that opens a favourite, which the fragment asks for when
 * a row is tapped.
 */
package pl.mp.library.appbase.custom

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import com.google.android.material.tabs.TabLayout
import pl.mp.library.appbase.R
import pl.mp.library.appbase.local.Fav
import timber.log.Timber

abstract class FavActivity : BaseActivity() {
    val viewModel: FavViewModel by viewModels()

    /**
     * Tab ids are set to type values in setupTabs, so the posted id is the type the fragment
     * filters by.
     */
    val tabListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab != null) {
                viewModel.lastType.postValue(tab.id)
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {}
        override fun onTabUnselected(tab: TabLayout.Tab?) {}
    }
    lateinit var tabs: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")

        setContentView(R.layout.activity_fav)
        setSupportActionBar(findViewById(R.id.toolbar))
        setTitle(R.string.bookmarks)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tabs = findViewById(R.id.tabs)
        tabs.addOnTabSelectedListener(tabListener)

        // Only distinct types become tabs; for example, favourites of types [1, 1, 3] give two
        // tabs, 1 and 3.
        viewModel.allFavs.observe(this) { favs -> setupTabs(favs.map { it.type }.distinct()) }
        viewModel.lastType.observe(this) { type -> changeFragment(type) }
    }

    private fun setupTabs(tabs: List<Int>) {
        if (tabs.isNotEmpty()) {
            findViewById<View>(R.id.tv_text).visibility = View.GONE
        }

        // With one type or none, the strip is hidden, but the tab is still added so its selection
        // can drive the fragment.
        if (tabs.size <= 1) {
            this.tabs.visibility = View.GONE
        }

        tabs.forEach { type ->
            val tabTitle = getModuleTitle()[Fav.getType(type)] ?: R.string.none
            this.tabs.run { addTab(newTab().setId(type).setText(tabTitle)) }
        }
    }

    fun changeFragment(type: Int) {
        Timber.d("Change tab: $type")
        val bundle = bundleOf("type" to type)
        val fragment = FavFragment()
        fragment.arguments = bundle

        // replace drops any earlier fragment in frame_fragment, so only one type's list is shown
        // at a time.
        supportFragmentManager
                .beginTransaction()
                .replace(
                        R.id.frame_fragment,
                        fragment
                )
                .commit()
    }

    abstract fun getModuleTitle(): Map<Int, Int>
    abstract fun getFavIntent(fav: Fav): Intent?
}
