package pl.mp.library.appbase.custom

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

@Suppress("unused")
fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
    val spannableText = SpannableStringBuilder.valueOf(text)
    val urls = spannableText.getSpans(0, spannableText.length, URLSpan::class.java)
    for (span in urls) {
        spannableText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClicked?.let { it(span.url) }
            }
        }, spannableText.getSpanStart(span), spannableText.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // Removing the original span keeps its default click from also firing.
        spannableText.removeSpan(span)
    }
    text = spannableText
    // Without this movement method, ClickableSpans in a TextView never receive taps.
    movementMethod = LinkMovementMethod.getInstance()
}
