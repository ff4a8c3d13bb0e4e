/*
 * Gives feed screens shared default helpers, with the implementing class supplying only the
 * FeedConfig. The navigation helpers need a NavHostFragment in R.id.nav_host_fragment. The view
 * model helpers build a FeedsRepositoryImpl from the database DAO, the network client and config,
 * and work on one FeedListViewModel scoped to the activity. setupSearch sends search text to that
 * same instance.
 */
package pl.mp.library.feeds

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import pl.mp.library.feeds.data.FeedConfig
import pl.mp.library.feeds.data.FeedsRepositoryImpl
import pl.mp.library.feeds.db.FeedsDb
import pl.mp.library.feeds.network.ApiFeed
import timber.log.Timber

interface FeedDisplay {
    val config: FeedConfig

    fun findFeedNavigation(a: AppCompatActivity): NavController {
        return (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    }

    companion object {
        const val PARAM_SHOW_ID = "showId"
    }

    /* Replaces the graph of the nav host fragment; defaults to nav_feed. */
    fun setupGraph(a: AppCompatActivity, id: Int = R.navigation.nav_feed) {
        (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.setGraph(id)
    }

    fun getViewModel(activity: AppCompatActivity): FeedListViewModel {
        // A new repository is built on every call. ViewModelProvider returns the existing
        // activity-scoped instance if one exists, and then this factory and repository go unused.
        val repository = FeedsRepositoryImpl(FeedsDb.get(activity).dao(), ApiFeed.get(activity), config)
        return ViewModelProvider(activity, FeedListViewModel.Factory(repository, config))[FeedListViewModel::class.java]
    }

    /**
     * Updates the activity-scoped view model with the current config and a fresh repository.
     */
    fun recreateViewModel(activity: AppCompatActivity): FeedListViewModel {
        val repository = FeedsRepositoryImpl(FeedsDb.get(activity).dao(), ApiFeed.get(activity), config)
        // No factory is passed, so the existing activity-scoped instance is reused. Config and
        // repository are replaced on it, and later getViewModel calls see the change because they
        // get the same instance.
        val viewModel = ViewModelProvider(activity)[FeedListViewModel::class.java]
        viewModel.config = config
        viewModel.repository = repository
        return viewModel
    }

    fun setupDefaultActivity(a: AppCompatActivity) {
        a.setSupportActionBar(a.findViewById(R.id.toolbar))
        a.setupActionBarWithNavController(
            findFeedNavigation(a),
            AppBarConfiguration.Builder().setFallbackOnNavigateUpListener {
                a.onNavigateUp()
            }
                .build()
        )
        a.setTitle(config.titleId)
    }

    fun setupSearch(f: Fragment) {
        Timber.d("setupSearch")
        val menuHost: MenuHost = f.requireActivity()
        // The menu is tied to the fragment's view lifecycle and is shown only while that view is
        // RESUMED. viewLifecycleOwner requires the fragment's view to exist.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.searchable_menu_items, menu)
                (menu.findItem(R.id.menu_search).actionView as SearchView).setOnQueryTextListener(object :
                    SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Each keystroke filters the shared view model with the lowercased text.
                        // Returning false keeps the SearchView's default handling.
                        getViewModel(f.activity as AppCompatActivity).filterFeeds(newText.lowercase())
                        return false
                    }

                })
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == R.id.menu_search) {
                    Toast.makeText(f.requireActivity(), "TEST", Toast.LENGTH_SHORT)
                        .show()
                    return true
                }
                return false
            }
        }, f.viewLifecycleOwner, Lifecycle.State.RESUMED)
    }
}
