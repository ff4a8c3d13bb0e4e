/*
 * Lists books in a RecyclerView, one row per BookInfo with title, optional subtitle and a colour
 * strip, and opens BookActivity for the tapped row. Rows are bound by position from the list given
 * at construction. The holder's click handler reads the same list by layout position and passes
 * the book's string form as the "name" extra.
 */
package pl.mp.library.book.data

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.mp.library.appbase.Utils
import pl.mp.library.book.BookActivity
import pl.mp.library.book.R
import timber.log.Timber

class BooksAdapter(private val books: List<BookInfo>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_book_tree, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemViewHolder
        val book = books[position]
        itemHolder.tvTitle.text = Utils.fromHtml(book.title)
        // Rows are recycled, so the subtitle is hidden on every bind and shown again only when
        // this book's subtitle is not blank; without the reset, a subtitle from an earlier row
        // could stay visible.
        itemHolder.tvSubtitle.visibility = View.GONE
        itemHolder.view.visibility = View.VISIBLE
        itemHolder.view.setBackgroundColor(book.color)

        book.subtitle.let {
            if (it.isNotBlank()) {
                itemHolder.tvSubtitle.visibility = View.VISIBLE
                itemHolder.tvSubtitle.text = it
            }
        }
    }

    override fun getItemCount(): Int {
        return books.size
    }

    inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        var tvTitle: TextView = v.findViewById(R.id.text1)
        var tvSubtitle: TextView = v.findViewById(R.id.text2)
        var view: View = v.findViewById(R.id.view_color)

        init {
            itemView.isClickable = true
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // layoutPosition is the row's position as currently drawn; db is only used for the log
            // line.
            val bookName = books[layoutPosition].db
            Timber.i("Loading book: %s", bookName)

            val intent = Intent(v.context, BookActivity::class.java)
            intent.putExtra("name", books[layoutPosition].toString())
            // NEW_TASK allows the activity to be started even when the view's context is not an
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            v.context.startActivity(intent)
        }

    }

}
