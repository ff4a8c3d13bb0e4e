/*
 * Adds the WebView's custom view over the whole activity window and keeps it, with its callback,
 * until the WebView hides it. The window's decor view must be a FrameLayout.
 */
package pl.mp.library.appbase.custom

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout

/**
 * Shows a page's video full screen over the activity while the WebView asks for it.
 */
class FullScreenVideoWebChromeClient(private val activity: Activity) : WebChromeClient() {
    private var customView: View? = null
    private var callback: CustomViewCallback? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view is shown at a time: a second request is declined at once through
        // its own callback, and the view already shown stays in place.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        this.callback = callback
        (activity.window.decorView as FrameLayout).addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onHideCustomView() {
        (activity.window.decorView as FrameLayout).removeView(customView)
        customView = null
        callback?.onCustomViewHidden()
        callback = null
    }
}
