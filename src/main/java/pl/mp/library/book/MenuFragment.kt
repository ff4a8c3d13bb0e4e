/*
 * Shows the book's main page as a divided list in a RecyclerView, and hands the user to
 * BookActivity while no book is stored yet. When the fragment is created, a coroutine checks the
 * database and, if it is not initialized, starts BookActivity with the empty_db and external_menu
 * flags under request code NO_BOOK. Every resume calls displayMenu, which does nothing until
 * BookDatabase.BOOK exists and otherwise asks PageViewModel for the main page. If BookActivity
 * returns and there is still no book, the host activity is relaunched.
 */
package pl.mp.library.book

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.mp.library.book.data.PageAdapter
import pl.mp.library.book.data.PageViewModel
import pl.mp.library.book.room.BookDatabase

class MenuFragment: Fragment() {
    private val pageViewModel: PageViewModel by viewModels()

    /**
     * Request code handed to startActivityForResult and matched again in onActivityResult.
     */
    private val NO_BOOK = 1243

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The check runs asynchronously once the fragment is at least created, so the view below
        // is returned without waiting for it.
        lifecycleScope.launchWhenCreated {
            if (!BookDatabase.isBookInitialized(requireContext())) {
                val intent = Intent(requireActivity(), BookActivity::class.java).apply {
                    putExtras(bundleOf(
                        "empty_db" to true,
                        "external_menu" to true
                    ))
                }
                startActivityForResult(intent, NO_BOOK)
            }
        }
        return inflater.inflate(R.layout.view_recyclerview, container, false)
    }

    override fun onResume() {
        super.onResume()
        displayMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NO_BOOK) {
            // Still no book after returning: restart the hosting activity
            if (!BookDatabase.BOOK.exists()) {
                val activity = requireActivity()
                activity.finish()
                // Relaunches the host activity with the same intent it was started with, after
                // finishing the current instance.
                activity.startActivity(activity.intent)
            }
        }
    }

    private fun displayMenu() {
        if (!BookDatabase.BOOK.exists()) {
            return
        }
        // Runs on every resume, so the layout manager and observer are set up again each time.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
        }

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        // Without this guard each resume would add another divider to the same RecyclerView.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), layoutManager.orientation))
        }
        // The observer is tied to the view lifecycle, and each non-null page replaces the adapter
        // with a new PageAdapter.
        pageViewModel.pageLiveData.observe(viewLifecycleOwner, {
            it?.let {
                recyclerView.adapter = PageAdapter(it)
            }
        })
        pageViewModel.loadPage(BookDatabase.BOOK.mainPage)
    }
}
