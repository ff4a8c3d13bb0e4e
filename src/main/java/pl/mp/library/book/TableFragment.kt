/*
 * Shows one table in a web view. When the view is created it observes the table view model, which
 * belongs to this fragment, and asks it to load the table named by the navigation arguments. When
 * a table arrives, the fragment passes it to the page-info model, which is shared with the
 * activity, and then renders the table's formatted content.
 */
package pl.mp.library.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.book.data.PageInfoViewModel
import pl.mp.library.book.data.TableViewModel
import pl.mp.library.book.data.showBookPageContent
import pl.mp.library.book.room.Table

class TableFragment : Fragment() {

    private val tableViewModel by viewModels<TableViewModel>()
    private val pageInfoViewModel by activityViewModels<PageInfoViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed, so
        // showTable only runs while a view exists.
        tableViewModel.tableLiveData.observe(viewLifecycleOwner) {
            showTable(it)
        }
        // If the fragment has no arguments, no load is requested and the page stays blank.
        arguments?.let {
            tableViewModel.loadTable(TableFragmentArgs.fromBundle(it))
        }
    }

    private fun showTable(table: Table?) {
        // A null value from the LiveData is ignored, so the page shows nothing for it.
        if (table == null) return
        pageInfoViewModel.pageLiveData.postValue(table)
        view?.findViewById<MPWebView>(R.id.webview)?.apply {
            // Null content is formatted as empty text rather than skipped.
            showBookPageContent(table.getFormattedContent(table.content ?: ""))
        }
    }
}
