/*
 * Routes link clicks. An internal link whose URL matches a cached feed article opens that
 * article's details, either by navigating within the current navigation graph or by starting
 * FeedDetailsActivity with the config. Any other link, and any internal link with no cached
 * article, goes to LinkHelper's default handling.
 */
package pl.mp.library.feeds.network

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.feeds.FeedDetailsActivity
import pl.mp.library.feeds.FeedDetailsActivityArgs
import pl.mp.library.feeds.FeedDetailsFragmentDirections
import pl.mp.library.feeds.R
import pl.mp.library.feeds.data.FeedConfig
import pl.mp.library.feeds.db.FeedsDb

class FeedLinkHelper(val config: FeedConfig) : LinkHelper {

    override fun handleClick(ctx: Context, url: String): Boolean {
        // The default handler runs only when handleInternal returns false.
        return handleInternal(ctx, url) || LinkHelper.handleDefault(ctx, url, false)
    }

    private fun handleInternal(ctx: Context, url: String): Boolean {
        if (LinkHelper.checkIfInternalLink(url)) {
            // runBlocking blocks the calling thread until the Room lookup on the IO dispatcher
            // finishes; the instance built for the lookup is closed after it.
            val element = runBlocking(Dispatchers.IO) {
                FeedsDb.get(ctx).run { try { dao().findArticleByUrl(url) } finally { close() } }
            } ?: return false
            // The cast or findNavController throws when ctx is not an AppCompatActivity hosting
            // nav_host_fragment. The catch then opens the article in its own activity instead.
            try {
                (ctx as AppCompatActivity).findNavController(R.id.nav_host_fragment)
                    .navigate(FeedDetailsFragmentDirections.actionFeedDetailsFragmentSelf(element))
            } catch (e: Exception) {
                Intent(ctx, FeedDetailsActivity::class.java).apply {
                    putExtras(FeedDetailsActivityArgs(element, config).toBundle())
                    ctx.startActivity(this)
                }
            }
            return true
        }
        return false
    }
}
