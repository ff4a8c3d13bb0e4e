/*
 * Shows the given HTML in a web view inside a bottom sheet dialog, using the same page rendering
 * as book pages through showBookPageContent.
 */
package pl.mp.library.book.data

import android.content.Context
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import pl.mp.library.appbase.custom.MPWebView
import pl.mp.library.book.R

class BookPropertyDialog(private val ctx: Context, private val title: String?, private val content: String?) {

    fun show() {
        val view = LayoutInflater.from(ctx).inflate(R.layout.view_bottom_info, null)
        val webView = view.findViewById<MPWebView>(R.id.bottom_webview)
        webView.isVerticalScrollBarEnabled = false
        // With null content nothing is loaded, but the sheet still opens.
        content?.let {
            webView.showBookPageContent(it)
        }
        val bottomSheetDialog = BottomSheetDialog(ctx)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }
}
