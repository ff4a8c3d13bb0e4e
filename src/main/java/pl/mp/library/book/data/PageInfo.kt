/*
 * Base model for book pages and chapters, holding the assigned chapter id and name, plus styling
 * interfaces and named properties. The theme colour comes from the last non-empty CSS interface,
 * with the theme's colorPrimary as fallback. That colour drives the toolbar and status bar, and
 * subclasses supply the toolbar title. Page HTML is assembled by wrapping a description with every
 * CSS and JS interface plus a scroll helper. Access and blur decisions come from the book config's
 * free-chapter names, where an entry ending in "*" acts as a prefix.
 */
package pl.mp.library.book.data

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import pl.mp.library.appbase.Utils
import pl.mp.library.book.R
import pl.mp.library.book.room.BookDatabase
import pl.mp.library.book.room.BookInterface
import pl.mp.library.book.room.Property
import timber.log.Timber
import java.util.regex.Pattern

abstract class PageInfo {

    var assignedChapterId: Int = 0
    var assignedChapterName: String = ""

    var interfaces: List<BookInterface>? = null
    var properties: List<Property>? = null

    private fun getDefaultColor(ctx: Context): Int {
        val typedValue = TypedValue()
        ctx.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        return typedValue.data
    }

    /**
     * Only the last interface whose type contains "css" and whose content is non-empty is
     * considered.
     */
    fun getColor(ctx: Context): Int {
        val bookInterface = interfaces?.filter {
            it.content != null && !it.content.isNullOrEmpty()
        }?.lastOrNull { it.type!!.contains("css")}
        var content = ""
        // The main color is given either as a "/* main-color: #xxxxxx; */" comment or as "--main-color: rgb(...)"
        if (bookInterface != null && !bookInterface.content.isNullOrBlank()) {
            val foundColor = Pattern.compile("/\\*\\s*main-color:\\s*#([0-9a-zA-Z]+);\\s*\\*/").matcher(bookInterface.content)
            content = bookInterface.content ?: ""
            if (foundColor.find()) {
                content = foundColor.group()
            } else {
                try {
                    // For "--main-color: rgb(10, 20, 30)", the parts are ["10","20","30"], which
                    // gives Color.rgb(10,20,30). A fourth part "0.5" becomes alpha
                    // (0.5*255).toInt() = 127. Any parse or index failure is logged and falls
                    // through to the hex step.
                    val colorValue = content.substringAfter("--main-color:")
                            .substringAfter("(")
                            .substringBefore(")").split(",").map { it.trim()}
                    return if (colorValue.size == 3) {
                        Color.rgb(colorValue[0].toInt(), colorValue[1].toInt(), colorValue[2].toInt())
                    } else {
                        Color.argb((colorValue[3].toFloat() * 255).toInt(), colorValue[0].toInt(), colorValue[1].toInt(), colorValue[2].toInt())
                    }
                } catch (e: Exception) {
                    Timber.e("Error parsing color")
                }
            }
        }
        // With no CSS interface, content is "", so substring throws and the theme colour is
        // returned.
        try {
            val hexColor = "#" + content.substringAfterLast("#").substring(0, 6)
            Timber.i("Using #%s color", hexColor)
            return Color.parseColor(hexColor)
        } catch (e: Exception) {
            return getDefaultColor(ctx)
        }
    }

    fun getFormattedContent(descr: String?): String {
        return StringBuilder()
                .append("<html><head><title></title>")
                .append("<style type=\"text/css\">")
                .apply { interfaces?.filter { it.type!!.contains("css")}?.forEach{ append(it.content) } }
                .append("</style>")
                .append("<script>")
                .apply { interfaces?.filter { it.type!!.contains("js")}?.forEach{ append(it.content) } }
                .append("""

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
            """)
                .append("</script><body>")
                .append(descr?.replace("<<img_url_placeholder>>", BookDatabase.BOOK.imgUrl))
                .append("</body>")
                .toString()
    }

    fun changeToolbarAppearance(activity: FragmentActivity) {
        val color = getColor(activity)
        // The status bar gets Utils.changeColor applied to the page colour with factor 0.8.
        activity.window.statusBarColor = Utils.changeColor(color, 0.8F)
        val toolbar = activity.findViewById<Toolbar>(pl.mp.library.appbase.R.id.toolbar)
        toolbar?.let {
            it.setBackgroundColor(color)
            val bookConfig = BookInfo.Book.find().config
            val logo = bookConfig.getLogo(it.context)
            // On the main menu, a configured logo replaces the title, and return@let skips the
            // title logic below.
            if (isMainMenu && logo != null) {
                it.setLogo(logo)
                it.title = ""
                return@let
            }
            it.logo = null
            val toolbarTitle = getToolbarTitle()
            @Suppress("DEPRECATION")
            if (toolbarTitle.isNotEmpty()) {
                it.title = HtmlCompat.fromHtml(toolbarTitle, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }

    }

    fun hasInfoProperty(): Boolean {
        return properties.orEmpty().any {
            it.name == "HEADER"
        }
    }

    fun hasSubtitle(): Boolean {
        return properties.orEmpty().any {
            it.name == "SUBTITLE"
        }
    }

    fun getSubtitle(): String {
        // Call this only after hasSubtitle, because first throws NoSuchElementException when no
        // SUBTITLE property exists.
        return properties?.first { it.name == "SUBTITLE" }?.content.toString()
    }

    abstract fun getToolbarTitle(): String

    fun showProperty(ctx: Context, name: String) {
        // An unknown property name shows nothing.
        properties?.firstOrNull { it.name == name }?.run {
            BookPropertyDialog(ctx, title, getFormattedContent(getContentWithDate())).show()
        }
    }

    companion object {
        const val PARAM_QUERY = "query"
    }

    val isMainMenu: Boolean
        get() {
            return assignedChapterId == BookDatabase.BOOK.mainPage
        }

    /**
     * The blur overlay is hidden unless blurring is enabled, free chapters are listed, the name is
     * set, and the name is neither listed nor covered by a wildcard. For example, with free
     * entries ["intro", "part1*"], "part1.2" gives GONE and "part2" gives VISIBLE.
     */
    fun getPaidContentVisibility(): Int {
        val bookConfig = BookInfo.Book.find().config
        if (!bookConfig.blurPaidChapters) {
            return View.GONE
        }
        val freeChapters = bookConfig.freeChapters
        Timber.d("Blur requested for: " + assignedChapterName)
        if (freeChapters.isEmpty() || assignedChapterName.isEmpty()) {
            return View.GONE
        }
        if (freeChapters.contains(assignedChapterName)) {
            return View.GONE
        }
        freeChapters.filter { it.contains("*") }.map { it.substringBeforeLast("*") }.forEach {
            if (assignedChapterName.startsWith(it))
                return View.GONE
        }
        return View.VISIBLE
    }

    fun containsFreeChapter(): Boolean {
        val bookConfig = BookInfo.Book.find().config
        // When restriction code 3 is absent from the config, every chapter counts as free.
        if (!bookConfig.restrictions.contains(3)) {
            return true
        }
        val freeChapters = bookConfig.freeChapters
        if (freeChapters.isEmpty() || assignedChapterName.isEmpty()
                || freeChapters.contains(assignedChapterName)) {
            return true
        }
        for (freeChapter in freeChapters) {
            // This is a substring test: the free entry "part1*" contains the name "part", so
            // "part" counts as free.
            if (freeChapter.contains(assignedChapterName))
                return true
            else {
                if (freeChapter.contains("*") && assignedChapterName.startsWith(freeChapter.substringBeforeLast("*"))) {
                    return true
                }
            }
        }
        return false
    }
}
