/*
 * Shows a list of feeds in rows inflated from config.viewId, and binds whichever of the title,
 * date, thumbnail and share button the row layout contains. A tap on a row navigates, through the
 * NavController found from that row, to the feed details, passing the feed and the config.
 * config.showDetailsInActivity decides whether the details open as an activity or as a fragment.
 * share() is also used by the details screen's share button.
 */
package pl.mp.library.feeds

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.parseAsHtml
import androidx.core.view.isVisible
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import pl.mp.library.feeds.data.FeedConfig

class FeedAdapter(val context: Context, val list: List<Feed>, val config: FeedConfig) :
    RecyclerView.Adapter<FeedAdapter.ViewHolder>() {

    /**
     * Views are looked up by id and may be absent, so a layout given as config.viewId can leave
     * any of them out.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView? = view.findViewById(R.id.tv_title)
        val date: TextView? = view.findViewById(R.id.tv_date)
        val thumbnail: ImageView? = view.findViewById(R.id.iv_thumbnail)
        val share: View? = view.findViewById(R.id.btn_share)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(config.viewId, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val feed = list[position]
        // Titles are parsed as HTML; a null title leaves the text empty.
        holder.title?.text = feed.title?.parseAsHtml()
        holder.date?.apply {
            isVisible = config.showDate
            text = feed.getFormattedDate()
        }
        holder.thumbnail?.apply {
            isVisible = !feed.thumbnail.isNullOrEmpty()
            Glide.with(context).load(feed.thumbnail).into(this)
        }
        holder.share?.apply {
            // The button is shown only when both config.showShare and feed.showShare() allow it;
            // the listener is set either way.
            isVisible = config.showShare && feed.showShare()
            setOnClickListener { share(context, feed) }
        }
        holder.itemView.setOnClickListener {
            // The row must sit under a NavHost, because the controller is found from the clicked
            // view.
            it.findNavController().navigate(
                if (config.showDetailsInActivity) FeedFragmentDirections.actionFeedFragmentToFeedDetailsActivity(feed, config)
                else FeedFragmentDirections.actionFeedFragmentToFeedDetails(feed, config)
            )
        }
    }

    companion object {
        /**
         * Sends the feed's share link as plain text through the system chooser, with no chooser
         * title.
         */
        fun share(ctx: Context, feed: Feed) {
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, feed.buildShareLink(ctx))
            ctx.startActivity(Intent.createChooser(intent, null))
        }
    }
}
