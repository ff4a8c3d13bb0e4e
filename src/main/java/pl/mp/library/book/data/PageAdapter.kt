/*
 * Binds each chapter of one page into a list row and routes taps on those rows. Rows show the
 * chapter title parsed from HTML. Main-menu pages also get a colour strip and an optional
 * subtitle. The trailing icon is a chevron when the book is purchased or the chapter is free, and
 * a lock otherwise. A tap opens external content through BookLinkHelper, navigates within the nav
 * graph when hosted in BookActivity, or else hands BookLinkHelper an internal chapter link.
 */
package pl.mp.library.book.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import pl.mp.library.appbase.Utils
import pl.mp.library.book.BookActivity
import pl.mp.library.book.PageFragmentDirections
import pl.mp.library.book.R
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.Page

class PageAdapter(private val page: Page) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_book_tree, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only ItemViewHolder instances.
        holder as ItemViewHolder
        val context = holder.tvTitle.context
        // chapters is non-null here because getItemCount reports zero rows when it is null, so no
        // bind happens.
        val chapter = page.chapters!![position]
        holder.tvTitle.text = Utils.fromHtml(chapter.title)
        // Holders are recycled, so the subtitle and colour strip visibility are reset on every
        // bind; otherwise a previous row's subtitle or strip would remain visible.
        holder.tvSubtitle.visibility = View.GONE
        if (page.isMainMenu) {
            holder.view.visibility = View.VISIBLE
            holder.view.setBackgroundColor(chapter.getColor(context))
            if (chapter.hasSubtitle()) {
                holder.tvSubtitle.visibility = View.VISIBLE
                holder.tvSubtitle.text = chapter.getSubtitle()
            }
        } else {
            holder.view.visibility = View.GONE
        }
        // runBlocking makes the bind wait for the purchase check before the icon is chosen.
        runBlocking {
            if (BookDatabase.isBookPurchased(holder.view.context) || chapter.containsFreeChapter()) {
                holder.icon.setImageResource(R.drawable.ic_chevron_right_black_24dp)
            } else {
                holder.icon.setImageResource(R.drawable.ic_lock_black_24dp)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null chapter list yields zero rows.
        return (page.chapters ?: emptyList()).size
    }

    inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {

        var tvTitle: TextView
        var tvSubtitle: TextView
        var view: View
        var icon: ImageView

        override fun onClick(v: View) {
            // layoutPosition is read at tap time, so the chapter matches the row's current place
            // in the layout.
            val chapter = page.chapters!![layoutPosition]
            val ctx = view.context
            if (ctx != null) {
                if (chapter.isExternalContent()) {
                    BookLinkHelper().handleClick(ctx, chapter.fullChapterName!!)
                } else if (ctx is BookActivity) {
                    val action = chapter.id!!.let { PageFragmentDirections.actionGlobalPageFragment(it) }
                    Navigation.findNavController(v).navigate(action)
                } else {
                    // Builds SCHEME + "://chapter/" + id; for example, chapter id 42 becomes
                    // ".../chapter/42".
                    BookLinkHelper().handleClick(ctx, BookLinkHelper.SCHEME + "://chapter/" +  chapter.id)
                }
            }
        }

        init {
            tvTitle = v.findViewById(R.id.text1)
            tvSubtitle = v.findViewById(R.id.text2)
            view = v.findViewById(R.id.view_color)
            icon = v.findViewById(R.id.iv_arrow)
            // The whole row is the click target, and this holder handles its clicks.
            itemView.isClickable = true
            itemView.setOnClickListener(this)
        }
    }
}
