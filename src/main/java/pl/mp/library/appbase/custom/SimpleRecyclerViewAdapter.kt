package pl.mp.library.appbase.custom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of text (android.R.id.text1, and text2 where the layout has it) with an optional start
 * image; a tap goes to the handler, a long tap opens the context menu when enabled.
 */
class SimpleRecyclerViewAdapter<T : SimpleRecyclerViewAdapter.SimpleAdapterDataProvider>(
        private val items: MutableList<T>,
        private val handler: SimpleAdapterClickHandler,
        private val layoutId: Int
) : RecyclerView.Adapter<SimpleRecyclerViewAdapter<T>.ViewHolder>() {

    interface SimpleAdapterDataProvider {
        fun getText(): String
        fun getSecondText(): String?
        fun enabled(): Boolean
        /**
         * A drawable resource id for the start of text1; 0 shows no image.
         */
        fun getImage(): Int
    }

    interface SimpleAdapterClickHandler {
        fun onClick(layoutPosition: Int)
    }

    private var contextMenuEnabled = false

    /**
     * Stays -1 until the first long tap. It is recorded whether or not the context menu is
     * enabled.
     */
    var lastItemLongClicked: Int = -1

    fun setContextMenuEnable(enable: Boolean) {
        contextMenuEnabled = enable
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text1.text = item.getText()
        // Set on every bind because holders are reused. An image of 0 clears the previous row's
        // drawable.
        holder.text1.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getImage(), 0, 0, 0)
        // text2 is null when the layout has no android.R.id.text2, and then only text1 is filled.
        holder.text2?.text = item.getSecondText()
        holder.itemView.isEnabled = item.enabled()
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text1: TextView = v.findViewById(android.R.id.text1)
        val text2: TextView? = v.findViewById(android.R.id.text2)

        init {
            // layoutPosition is read at tap time, not bind time, so it follows moves made since
            // the last bind.
            v.setOnClickListener { handler.onClick(layoutPosition) }
            v.setOnLongClickListener {
                lastItemLongClicked = layoutPosition
                // Not consumed: the long click goes on to the context menu registered on the list.
                !contextMenuEnabled
            }
        }
    }
}
