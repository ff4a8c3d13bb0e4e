/*
 * Shows the section anchors of the current page as a list in a bottom sheet. The anchors come from
 * a PageInfoViewModel scoped to the activity, so this sheet sees the same instance that other
 * fragments of that activity fill. Each row is indented according to its anchor's level. Tapping a
 * row fires an ACTION_VIEW intent with a chapter URI built from the anchor's structId and id, then
 * closes the sheet.
 */
package pl.mp.library.book.data

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import pl.mp.library.appbase.Utils
import pl.mp.library.book.R
import pl.mp.library.book.room.Anchor

class AnchorsDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_recyclerview_title, container, false)
        view.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_rounded, null)

        // requireActivity throws if the fragment is not attached. If the view model's anchors are
        // null, the sheet shows an empty list.
        val infoModel = ViewModelProvider(requireActivity()).get(PageInfoViewModel::class.java)
        val adapter = AnchorsAdapter(infoModel.anchors ?: emptyList())

        view.findViewById<RecyclerView>(R.id.recycler_view)
            .apply {
                // The adapter's list is fixed when it is created, so the row count never changes
                // while the sheet is open.
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@AnchorsDialogFragment.context, LinearLayoutManager.VERTICAL, false)
                this.adapter = adapter
            }
        view.findViewById<TextView>(R.id.tv_text).setText(R.string.book_sections)

        return view
    }

    /**
     * It is an inner class so the holder's click handler can reach the fragment's dialog and
     * dismiss it.
     */
    inner class AnchorsAdapter(private val anchors: List<Anchor>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder =
            LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
                .let { ItemViewHolder(it) }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            (holder as ItemViewHolder).let {
                val anchor = anchors[position]
                // In simple_list_item_1 the text1 view is the row itself, so its layout params are
                // the RecyclerView's own and this cast holds.
                val params = it.tvTitle.layoutParams as RecyclerView.LayoutParams
                // Nested sections are indented by 8dp per level
                (anchor.level ?: 0).let { level ->
                    if (level > 1) {
                        // Level 3 on a 2.0 density screen gives 3 * 8 * 2.0 = 48 px of start
                        // margin; levels 0 and 1 keep the layout's margin, which is none.
                        params.marginStart =
                            (level * 8 * it.tvTitle.context.resources.displayMetrics.density).toInt()
                    } else params.marginStart = 0
                    // Holders are recycled, so the margin is set on every bind and a shallow row
                    // does not keep a deeper row's indent.
                    it.tvTitle.layoutParams = params
                }

                it.tvTitle.text = Utils.fromHtml(anchor.name)
            }
        }

        override fun getItemCount(): Int = anchors.size

        inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
            var tvTitle: TextView = v.findViewById(android.R.id.text1)

            init {
                itemView.isClickable = true
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // layoutPosition stays aligned with the bound row because the list never changes
                // after the adapter is built.
                val anchor = anchors[layoutPosition]

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(
                    "${BookLinkHelper.SCHEME}://chapter/" +
                        "${anchor.structId}#${anchor.id}"
                )
                // If no activity handles this URI, startActivity throws ActivityNotFoundException
                // and the dismiss below is never reached.
                v.context.startActivity(intent)
                // The sheet closes only after the navigation intent has been sent. dialog is
                // nullable, so the safe call skips the dismiss when there is no dialog.
                dialog?.dismiss()
            }
        }
    }
}
