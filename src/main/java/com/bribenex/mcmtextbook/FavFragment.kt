/*
 * Shows the user's bookmarked chapters in a list that is rebuilt each time the fragment resumes.
 * displayAllFavs reads favourites of the book type from the app database and groups them by the
 * books stored in BookPref.bookCollection. The result is one flat list of DisplayItem rows: header
 * rows carry a BookInfo and the other rows carry a Fav. FavAdapter draws both kinds with one
 * layout. Tapping a favourite opens its chapter through an ACTION_VIEW intent, and the header rows
 * also serve as the lookup for which book to pass.
 */
package com.bribenex.mcmtextbook

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.Fav
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookLinkHelper
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.room.BookDatabase
import pl.mp.mcmaster.R
import pl.mp.mcmaster.databinding.FragmentFavBinding

class FavFragment : Fragment() {

    /**
     * Only inflates the layout; the view binding is created later in displayAllFavs from this
     * view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) =
        inflater.inflate(R.layout.fragment_fav, container, false)

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume means favourites added or removed on other screens appear
        // once the user returns here.
        displayAllFavs()
    }

    private fun displayAllFavs() {
        // requireView throws if the view is not yet created or already destroyed, so this must run
        // between onCreateView and onDestroyView.
        val binding = FragmentFavBinding.bind(requireView())
        val items = ArrayList<DisplayItem>()
        val dao = AppDb.getInstance(requireContext()).dao()
        val favs = dao.getAllFavsByType(BookDatabase.BOOK.id)

        // With no favourites of the book type, only the info text is shown and the adapter is
        // detached, so favourites removed since the last resume no longer show.
        if (favs.isEmpty()) {
            binding.tvInfo.visibility = View.VISIBLE
            binding.recyclerView.adapter = null
            return
        }
        binding.tvInfo.visibility = View.GONE

        // Groups follow the order of the stored book collection, and a favourite whose type
        // matches no book in it gets no row.
        for (book in BookPref.bookCollection) {
            val info = BookInfo().fromString(book)
            val filtered = favs.filter { it.type == info.id }
            if (filtered.isEmpty()) continue
            // Headers appear only when there are several books. With one book and three favourites
            // the list has three rows; with two books of two favourites each it has six.
            if (BookPref.bookCollection.size > 1) {
                items.add(DisplayItem(true, info))
            }
            items.addAll(filtered.map { DisplayItem(false, it) })
        }
        // A new adapter replaces the old one on each resume instead of updating it.
        val adapter = FavAdapter(items)
        binding.recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
    }

    /**
     * When header is true, item must hold a BookInfo, otherwise a Fav; the adapter casts on that
     * pairing and throws if it is broken.
     */
    data class DisplayItem(var header: Boolean = false, val item: Any)

    class FavAdapter(private val items: List<DisplayItem>) :
        RecyclerView.Adapter<FavAdapter.ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_book_tree, parent, false)
            return ItemViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[position]
            if (item.header) {
                // The cast statement smart-casts item.item for the lines below it.
                item.item as BookInfo
                // Views are recycled, so each branch resets the colour strip, arrow and background
                // set by the other kind of row.
                holder.view.visibility = View.VISIBLE
                holder.arrow.visibility = View.INVISIBLE
                holder.itemView.setBackgroundResource(R.color.app_header_bg)
                holder.view.setBackgroundColor(item.item.color)
                holder.tvTitle.text = item.item.title
            } else {
                item.item as Fav
                holder.view.visibility = View.INVISIBLE
                holder.arrow.visibility = View.VISIBLE
                holder.itemView.background = holder.rowBackground
                holder.tvTitle.text = item.item.name
            }
        }

        inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
            lateinit var tvTitle: TextView
            lateinit var tvSubtitle: TextView
            lateinit var view: View
            lateinit var arrow: ImageView
            /**
             * Keeps the layout's own background so favourite rows can restore it after a recycled
             * header row has overwritten it.
             */
            val rowBackground = v.background

            init {
                tvTitle = v.findViewById(R.id.text1)
                tvSubtitle = v.findViewById(R.id.text2)
                view = v.findViewById(R.id.view_color)
                arrow = v.findViewById(R.id.iv_arrow)
                itemView.isClickable = true
                itemView.setOnClickListener(this)
                // No row uses the subtitle, so it is hidden once per holder.
                tvSubtitle.visibility = View.GONE
            }

            override fun onClick(v: View) {
                val item = items[layoutPosition]
                if (item.header) return
                item.item as Fav
                val intent = Intent(Intent.ACTION_VIEW)
                // With a single book there are no header rows, so find returns null and the first
                // stored book entry is used.
                val books = items.filter { it.header }.map { it.item as BookInfo }
                val book = books.find { it.id == item.item.type }
                    ?: BookPref.bookCollection.first()
                intent.putExtra("name", book.toString())
                intent.data = Uri.parse(BookLinkHelper.SCHEME + "://chapter/" + item.item.id)
                v.context.startActivity(intent)
            }
        }
    }
}
