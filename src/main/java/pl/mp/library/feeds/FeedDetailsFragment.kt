/*
 * Shows one feed's details from its navigation arguments: a header with title, date and share
 * button, each of which the config can hide, above a web view holding the feed's content.
 * sendFeedAnalytics is called in onCreate. The views are filled in onViewCreated, which reads the
 * arguments again each time a view is created.
 */
package pl.mp.library.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.parseAsHtml
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.feeds.network.FeedLinkHelper

class FeedDetailsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per opened feed, not again when the fragment is restored.
        if (savedInstanceState == null) {
            FeedDetailsFragmentArgs.fromBundle(requireArguments()).feed.sendFeedAnalytics(requireContext())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = FeedDetailsFragmentArgs.fromBundle(requireArguments())
        val feed = args.feed
        // Without a config in the arguments (a feed opened by showId) the hosting FeedDisplay's is
        // used.
        val config = args.config ?: (requireActivity() as FeedDisplay).config
        // With showOnlyWebContent set, the whole header is hidden whatever the individual flags
        // say.
        val header = !config.showOnlyWebContent

        view.findViewById<TextView>(R.id.tv_title).apply {
            isVisible = header && config.showArticleTitle
            text = feed.title?.parseAsHtml()
        }
        view.findViewById<TextView>(R.id.tv_date).apply {
            isVisible = header && config.showDate
            text = feed.getFormattedDate()
        }
        view.findViewById<View>(R.id.btn_share).apply {
            // Needs both config.showShare and feed.showShare(), just as in the list rows.
            isVisible = header && config.showShare && feed.showShare()
            setOnClickListener { FeedAdapter.share(requireContext(), feed) }
        }
        view.findViewById<MPWebView>(R.id.webview).apply {
            linkHelper = FeedLinkHelper(config)
            // Online content is loaded from its URL. Otherwise the stored HTML is shown with
            // feed.getBaseUrlForHtml() as its base, so relative links resolve against it, and a
            // null content shows an empty page.
            if (feed.hasOnlineContent()) {
                loadUrl(feed.getOnlineContentUrl())
            } else {
                loadDataWithBaseURL(feed.getBaseUrlForHtml(), feed.content ?: "", "text/html", "UTF-8", null)
            }
        }
    }
}
