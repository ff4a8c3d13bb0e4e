/*
 * Shows a list of feeds in a RecyclerView with pull-to-refresh, taking its data from a
 * FeedListViewModel scoped to the host activity. onViewCreated binds the views and observes the
 * view model's list. On each non-empty emission it may open the feed named by the launching
 * intent, then rebuilds the adapter through setupRecyclerView, which subclasses can override.
 * refresh() hides the list and shows the spinner, and the next emission reverses that. Search is
 * wired only when the activity's FeedDisplay config asks for it.
 */
package pl.mp.library.feeds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pl.mp.library.appbase.custom.DividerDecoration
import timber.log.Timber

open class FeedFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var viewModel: FeedListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(pl.mp.library.appbase.R.layout.view_recyclerview_refresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")

        recyclerView = view.findViewById(pl.mp.library.appbase.R.id.recycler_view)
        refreshLayout = view.findViewById(pl.mp.library.appbase.R.id.refresh_layout)
        progressBar = view.findViewById(pl.mp.library.appbase.R.id.progressBar)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerDecoration(context))
        refreshLayout.setOnRefreshListener {
            refresh()
        }

        // Scoping to the activity keeps this view model across fragment re-creation and shares it
        // with other fragments of the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(FeedListViewModel::class.java)
        viewModel.list.observe(viewLifecycleOwner) {
            progressBar.isVisible = false
            refreshLayout.isRefreshing = false
            // An empty emission keeps the old adapter and skips the showId lookup, and a list
            // hidden by refresh() stays hidden.
            if (it.isEmpty()) return@observe

            recyclerView.isVisible = true
            // Open the feed requested by the launching intent, if any
            val showId = requireActivity().intent.getIntExtra("showId", 0)
            // getIntExtra falls back to 0 when the extra is absent, so zero and negative ids mean
            // no feed was requested.
            if (showId > 0) {
                // A feed absent from this list (e.g. a stale cache) is looked for again in the next
                // emission; once opened, the extra goes, so coming back to the list stays on it.
                val show = it.firstOrNull { show -> show.id == showId }
                if (show != null) {
                    requireActivity().intent.removeExtra("showId")
                    val action = FeedFragmentDirections.actionFeedFragmentToFeedDetails(show)
                    findNavController().navigate(action)
                }
            }

            // A new adapter is built on every non-empty emission, including the one that just
            // navigated away.
            setupRecyclerView(requireActivity(), it, viewModel.currentViewId())
        }

        // The host activity must implement FeedDisplay, or this cast throws ClassCastException.
        if ((requireActivity() as FeedDisplay).config.showSearch) {
            (requireActivity() as FeedDisplay).setupSearch(this)
        }
    }

    /**
     * The spinner stays up until the view model's list emits again.
     */
    private fun refresh() {
        progressBar.isVisible = true
        recyclerView.isVisible = false
        viewModel.refreshFromWeb()
    }

    /**
     * The base version ignores viewId and replaces the adapter each time it is called.
     */
    open fun setupRecyclerView(context: Context, list: List<Feed>, viewId: Int) {
        val config = viewModel.config
        recyclerView.adapter = FeedAdapter(context, list, config)
    }
}
