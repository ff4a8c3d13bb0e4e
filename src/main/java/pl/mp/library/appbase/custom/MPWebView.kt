/*
 * Shows web content inside a NestedScrollView and routes its navigation. Links that start with
 * scrollto scroll the enclosing scroll view to a dp offset, and other links go to linkHelper. When
 * a page finishes, the view becomes visible, progressBar is hidden and the page is asked to scroll
 * to anchor. The client is installed from init, so anchor, progressBar and linkHelper assigned
 * afterwards are read only when a page loads or a link is clicked.
 */
package pl.mp.library.appbase.custom

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import timber.log.Timber

class MPWebView(val ctx: Context, attrs: AttributeSet): WebView(ctx, attrs) {

    companion object {
        /**
         * A throwaway WebView is enough here because the WebView cache is per application. A short
         * toast reports completion.
         */
        fun clearCache(ctx: Context) {
            val tmpWebView = WebView(ctx)
            tmpWebView.clearCache(true)
            tmpWebView.clearFormData()
            tmpWebView.clearHistory()
            Toast.makeText(ctx, "OK", Toast.LENGTH_SHORT).show()
        }
    }

    var linkHelper: LinkHelper? = null
    var progressBar: View? = null
    var anchor: String? = null
    var searchQuery: String? = null

    private var pageLoaded = false

    init {
        setClient()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed only while there is history to go back through. Otherwise the default
        // handling applies.
        return if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack()
            true
        } else
            super.onKeyDown(keyCode, event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setClient() {
        setDeviceSpecificSettings()
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return if (url.startsWith("scrollto")) {
                    val offsetDp = url.replace("scrollto://", "").toFloat()
                    Timber.d("Anchor offset $offsetDp")
                    (view.parent.parent as NestedScrollView).scrollTo(
                        0,
                        offsetDp.toPx.toInt()
                    )
                    true
                } else {
                    handleUrl(url)
                }
            }

            private fun handleUrl(url: String): Boolean {
                Timber.i("URL: %s", url)
                // Returns true, which cancels the WebView's own load, only when a helper is set
                // and it handles the URL. With no helper, the WebView loads the link itself.
                return linkHelper?.handleClick(ctx, url) == true
            }

            override fun onPageFinished(view: WebView, url: String) {
                pageLoaded = true
                // The view is made visible only here, so content appears after the first page
                // finishes.
                this@MPWebView.visibility = VISIBLE
                hideProgressBar()
                loadAnchor()
            }
        }
    }

    fun loadAnchor() {
        // Does nothing when anchor is null. The page itself must define makeItScroll for the jump
        // to happen.
        anchor?.also {
            Timber.i("Jumping to: $it")
            // anchor is passed as a quoted JS string literal
            evaluateJavascript("makeItScroll(${JSONObject.quote(it)});", null)
        }
    }

    private fun setDeviceSpecificSettings() {
        // Forced dark rendering is switched off only for one manufacturer, and only where the
        // feature is supported. Every other device keeps the default.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (Build.MANUFACTURER.lowercase() == "xiaomi") {
                WebSettingsCompat.setForceDark(
                    settings,
                    WebSettingsCompat.FORCE_DARK_OFF
                )
            }
        }
    }

    private fun hideProgressBar() {
        progressBar?.visibility = GONE
    }

}
