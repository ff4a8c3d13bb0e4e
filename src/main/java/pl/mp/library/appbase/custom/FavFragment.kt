/*
 * Lists the favourites of a single type, taken from the "type" argument, in a RecyclerView sorted
 * by name. The list is read again from the database on every resume, so changes made on other
 * screens show up on return. Tapping a row asks the host FavActivity for an intent. A long-press
 * opens a context menu whose delete entry removes the row from the list, the adapter and the
 * database.
 */
package pl.mp.library.appbase.custom

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import pl.mp.library.appbase.R
import pl.mp.library.appbase.databinding.ViewRecyclerviewRefreshBinding
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.Fav

class FavFragment : Fragment(), SimpleRecyclerViewAdapter.SimpleAdapterClickHandler {
    /**
     * The adapter is built on this same list, so adapter positions index it directly, and every
     * removal here needs a matching adapter notification.
     */
    var favs: MutableList<Fav> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_recyclerview_refresh, container, false)
    }

    override fun onResume() {
        super.onResume()
        // requireArguments throws if the fragment was created without the bundle that
        // changeFragment attaches.
        displayAllFavs(requireArguments().getInt("type"))
    }

    private fun displayAllFavs(type: Int) {
        val binding = ViewRecyclerviewRefreshBinding.bind(requireView())
        // Pull-to-refresh is turned off; reloading happens only in onResume.
        binding.refreshLayout.isEnabled = false

        favs = AppDb.getInstance(requireContext()).dao()
                .getAllFavsByType(type)
                .sortedBy { it.name }
                .toMutableList()

        // Set proper empty text
        if (favs.isEmpty()) {
            binding.tvText.setText(R.string.no_bookmarks)
            binding.tvText.visibility = View.VISIBLE
        }

        // A new adapter is built on every resume, bound to the freshly loaded list.
        val adapter = SimpleRecyclerViewAdapter(favs, this, R.layout.item_simple)
        registerForContextMenu(binding.recyclerView)
        adapter.setContextMenuEnable(true)

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
    }

    override fun onClick(layoutPosition: Int) {
        val item = favs[layoutPosition]
        // The host must be a FavActivity. A null intent means the tap does nothing.
        val intent = (requireActivity() as FavActivity).getFavIntent(item)
        intent?.let { requireContext().startActivity(it) }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The string resource id also serves as the menu item id, which onContextItemSelected
        // compares against.
        menu.add(0, R.string.delete, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.string.delete) {
            val binding = ViewRecyclerviewRefreshBinding.bind(requireView())
            val list = binding.recyclerView
            val adapter = (list.adapter as SimpleRecyclerViewAdapter<*>)

            // This is the row whose long-press opened the menu.
            val pos = adapter.lastItemLongClicked

            val fav = favs[pos]
            favs.remove(fav)
            AppDb.getInstance(requireContext()).dao().delete(fav)

            // Removing from favs first and then notifying keeps the two in step; for example,
            // deleting position 2 of 5 shifts rows 3 and 4 up by one.
            adapter.notifyItemRemoved(pos)
            return true
        }
        return super.onContextItemSelected(item)
    }
}
