/*
 * Routes link clicks: non-http links go to the default handler first, then links with the current
 * book's scheme open BookActivity.
 */
package pl.mp.library.book.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import pl.mp.library.appbase.custom.LinkHelper
import pl.mp.library.book.BookActivity

class BookLinkHelper : LinkHelper {

    companion object {
        /**
         * Recomputed on each read, since the current book can change.
         */
        val SCHEME get() = BookInfo.Book.find().scheme
    }

    /**
     * Always returns true, so every click counts as handled, even links no branch recognises.
     */
    override fun handleClick(ctx: Context, url: String): Boolean {
        return if (!url.startsWith("http") && LinkHelper.handleDefault(ctx, url)) {
            true
        } else if (url.startsWith(SCHEME)) {
            ctx.startActivity(Intent(ctx, BookActivity::class.java).apply {
                data = Uri.parse(url)
            })
            true
        } else if (url.startsWith("http")) {
            LinkHelper.handleDefault(ctx, url)
            true
        } else
            true
    }
}
