/*
 * Helpers for links in WebView and TextView content. Implementers decide in handleClick what a URL
 * does. jumpToAnchorIfExist turns a "#name" in the last path segment into a call to the page's
 * jumpToAnchor function. The companion opens URLs with ACTION_VIEW, sends email through a chooser,
 * matches internal hosts by substring and holds a JavaScript snippet for scroll offsets. The
 * TextView extension swaps URL spans for clickable spans that hand the URL to a callback.
 */
package pl.mp.library.appbase.custom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.json.JSONObject
import timber.log.Timber

interface LinkHelper {
    fun handleClick(ctx: Context, url: String): Boolean

    fun jumpToAnchorIfExist(view: WebView, url: String): Boolean {
        // Only the last segment is checked. For example, "a/b/page.html#sec2" gives anchor "sec2",
        // while "a#x/b" returns false.
        val anchorFull = url.substringAfterLast("/")
        if (!anchorFull.contains("#")) {
            return false
        }

        val anchor = anchorFull.substringAfterLast("#")
        Timber.d("Found anchor $anchor, trying to jump")
        // Anchor is passed as a quoted JS string literal
        val jumpJs = "jumpToAnchor(${JSONObject.quote(anchor)});"
        // The script result is ignored, and true is returned once the script is queued, whether or
        // not the anchor exists on the page.
        view.evaluateJavascript(jumpJs, null)

        return true
    }

    companion object {
        fun handleDefault(ctx: Context, url: String, strip: Boolean = true): Boolean {
            val intent = Intent(Intent.ACTION_VIEW)

            if (strip) {
                val urlStripped = url.substringBefore("&")
                intent.data = Uri.parse(urlStripped)
            } else {
                intent.data = Uri.parse(url)
            }

            // Any exception, such as having no activity for the URI, makes this return false.
            try {
                ContextCompat.startActivity(ctx, intent, null)
                return true
            } catch (ignore: Exception) {
            }

            return false
        }

        fun sendEmail(ctx: Context, recipient: String, subject: String, message: String) {
            /* Create the Intent */
            val emailIntent = Intent(Intent.ACTION_SEND)

            /* Fill it with Data */
            emailIntent.setDataAndType(Uri.parse("mailto:"), "text/plain")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)

            /* Send it off to the Activity-Chooser */
            try {
                // A failure to start the chooser is shown to the user as a long toast, not thrown.
                ContextCompat.startActivity(ctx, Intent.createChooser(emailIntent, null), null)
            } catch (e: Exception) {
                Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
            }
        }

        fun checkIfInternalLink(url: String): Boolean {
            // The match is a plain substring test, so a host name that appears anywhere in the URL
            // counts, including in the query.
            return url.contains("handbook.example") || url.contains("publisher.example")
        }

        const val ANCHOR_JUMP_JS =
                """

            function getOffset(el) {
                const rect = el.getBoundingClientRect();
                return {
                    top: rect.top + window.pageYOffset,
                    left: rect.left + window.pageXOffset
                };
            }
                                
            function makeItScroll(id) {
                 var element = document.getElementsByName(id)[0]
                 var offsetTop = getOffset(element).top
                 window.location = "scrollto://"+offsetTop
            };
            """
    }
}

@Suppress("unused")
fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
    // Existing spans are copied into the builder so the URL spans can be swapped in place.
    val spannableText = SpannableStringBuilder.valueOf(text)
    val urls = spannableText.getSpans(0, spannableText.length, URLSpan::class.java)
    for (span in urls) {
        // With a null callback the new spans still take clicks but do nothing.
        spannableText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClicked?.let { it(span.url) }
            }
        }, spannableText.getSpanStart(span), spannableText.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableText.removeSpan(span)
    }
    text = spannableText
    // LinkMovementMethod is needed for ClickableSpan.onClick to receive taps.
    movementMethod = LinkMovementMethod.getInstance()
}
