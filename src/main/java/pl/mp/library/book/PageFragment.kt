/*
 * Shows one book page, either as a list built from the page or as formatted content in a web view.
 * The fragment arguments choose which page the fragment-scoped view model loads. When that model's
 * page live data emits, the page is rendered and its data, anchors and bookmark target are posted
 * to a view model shared with the host activity. Anchors posted to that shared model scroll the
 * web view. The options menu shows its info item only when the current page has an info property.
 */
package pl.mp.library.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.mp.library.appbase.custom.FullScreenVideoWebChromeClient
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.book.data.PageAdapter
import pl.mp.library.book.data.PageInfoViewModel
import pl.mp.library.book.data.PageViewModel
import pl.mp.library.book.data.showBookPageContent
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Page
import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 */
class PageFragment : Fragment() {

    /**
     * Scoped to this fragment, so the loaded page outlives recreation of the fragment's view.
     */
    private val pageViewModel : PageViewModel by viewModels()
    /**
     * Shared with the host activity, which reads the page, anchors and bookmark posted here.
     */
    private val pageInfoViewModel : PageInfoViewModel by activityViewModels()

    private var optionsMenu : Menu? = null
    /**
     * Kept across onCreateView calls, so a later call returns the same inflated view, with its
     * list and web view, instead of inflating again.
     */
    private var pageView: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var webView: MPWebView
    private lateinit var dividerItemDecoration: DividerItemDecoration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment as owner, so each observer is registered once per fragment
        // instance rather than once per view creation.
        pageViewModel.pageLiveData.observe(this, { page -> showPage(page)
        })
        pageInfoViewModel.anchor.observe(this, { anchor -> moveToAnchor(anchor) })
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView")
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        if(pageView == null) {
            Timber.i("Creating view")
            pageView = inflater.inflate(R.layout.fragment_page, container, false)
            recyclerView = pageView!!.findViewById(R.id.recycler_view)
            recyclerView.setHasFixedSize(true)
            val linearLayoutManager = LinearLayoutManager(context)
            this.recyclerView.layoutManager = linearLayoutManager
            dividerItemDecoration = DividerItemDecoration(this.recyclerView.context, linearLayoutManager.orientation)
            webView = pageView!!.findViewById(R.id.webview)
            webView.webChromeClient = FullScreenVideoWebChromeClient(requireActivity())
        }

        return pageView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the view model already holds a page, its info is only republished and the arguments
        // are ignored.
        val page = pageViewModel.getPage()
        if(page != null) {
            updatePageInfoInActivity(page)
            return
        }
        val bundle = arguments
        if(bundle == null)
            return
        val pageId = PageFragmentArgs.fromBundle(bundle).pageId
        // A missing name or anchor becomes an empty string, so the checks below fall through to
        // the next choice.
        val pageShortName = PageFragmentArgs.fromBundle(bundle).pageName ?: ""
        val anchor = PageFragmentArgs.fromBundle(bundle).anchor ?: ""
        if(anchor.isNotEmpty())
            // The anchor is posted before the page loads; the observer set up in onCreate then
            // calls moveToAnchor.
            pageInfoViewModel.anchor.postValue(anchor)
        webView.searchQuery = PageFragmentArgs.fromBundle(bundle).query
        // Priority: a nonzero id, then a non-empty short name, then the book's main page. For
        // example, pageId 0 with pageName "x" loads by name.
        if(pageId != 0)
            pageViewModel.loadPage(pageId)
        else if (pageShortName.isNotEmpty())
            pageViewModel.loadPage(pageShortName)
        else
            pageViewModel.loadPage(BookDatabase.BOOK.mainPage)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Timber.d("createOptionsMenu")
        inflater.inflate(R.menu.book_page_menu, menu)
        optionsMenu = menu

        val infoItem = menu.findItem(R.id.info)
        val page = pageViewModel.getPage()
        if(page != null) {
            // The toolbar appearance is applied here because the menu is rebuilt whenever it is
            // recreated.
            infoItem?.isVisible = page.hasInfoProperty()
            page.changeToolbarAppearance(requireActivity())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns false while no page is loaded, so the selection is not consumed.
        val page = pageViewModel.getPage() ?: return false
        if(item.itemId == R.id.info) {
            page.showProperty(requireActivity(), "HEADER")
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showPage(page: Page?) {
        Timber.d("ShowPage page")
        if (page == null) {
            // A null page clears only the shared page; its anchors and bookmark values are left as
            // they were.
            pageInfoViewModel.pageLiveData.postValue(null)
        } else {
            updatePageInfoInActivity(page)
            // showPage can run many times, and each addItemDecoration call would stack another
            // divider, so one is added only when none exists.
            if (recyclerView.itemDecorationCount == 0)
                recyclerView.addItemDecoration(dividerItemDecoration)
            Timber.d("Showing page ${page.id}, (${page.chapterNo})")
            // Pages without content are shown as a list, others in the web view
            if(page.content.isNullOrEmpty())
                recyclerView.adapter = PageAdapter(page)
            else
                    webView.showBookPageContent(page.getFormattedContent(page.contentWithInjectedSubchapters()))

        }
    }

    private fun updatePageInfoInActivity(page: Page) {
        pageInfoViewModel.pageLiveData.postValue(page)
        pageInfoViewModel.anchorsLiveData.postValue(page.anchors)
        pageInfoViewModel.bookmarkLiveData.postValue(page)
    }

    private fun moveToAnchor(anchor : String) {
        // Sets the anchor first, then asks the web view to load it.
        webView.anchor = anchor
        webView.loadAnchor()
    }

}
