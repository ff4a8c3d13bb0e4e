/*
 * Holds one feed article both as a Room row in the feed table and as a Gson-parsed record, and
 * derives display, sharing and analytics values from its fields. Dates arrive as minute-precision
 * text and are shown as day-only text. Links are picked from article_url, content_url and
 * article_og_url in fixed fallback orders. The request path stored on each item is mapped by the
 * nested FeedData to an analytics module and a banner module, so requestPath must be set before
 * analytics are sent. Items sort by descending priority, then by title ignoring case.
 */
package pl.mp.library.feeds

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import pl.mp.library.appbase.LocaleManager
import pl.mp.library.appbase.custom.Analytics
import pl.mp.library.appbase.custom.FavItem
import pl.mp.library.appbase.kotlin.Banner
import pl.mp.library.appbase.local.Fav
import timber.log.Timber

/**
 * Serializable so a whole item can travel inside a Bundle, which is how the details screen
 * receives it.
 */
@Entity(tableName = "feed")
class Feed : Serializable, Comparable<Feed>, FavItem {

    /**
     * Gson reads this from article_id, and Room uses it as the row key.
     */
    @SerializedName("article_id")
    @PrimaryKey
    var id: Int = 0
    var source: String? = null
    var brief: String? = null

    /**
     * Expected as yyyy-MM-dd HH:mm text, the pattern getFormattedDate parses with.
     */
    @SerializedName("date")
    @ColumnInfo(name = "date")
    var dateString: String? = null

    @SerializedName("url_thumbnail")
    var thumbnail: String? = null
    var author: String? = null
    var title: String? = null
    @ColumnInfo(name = "link")
    var article_url: String? = null
    var article_og_url: String? = null

    /**
     * A relative path such as news/... whose first segment selects the analytics and banner
     * module.
     */
    @ColumnInfo(name = "requestUrl")
    var requestPath: String? = null

    @SerializedName("haswideo")
    var hasVideo: Int = 0

    @SerializedName("url_video")
    var videoUrlValue: String? = null
    var content_url: String? = null

    var keywords: MutableList<String>? = null

    var priority: Int = 0

    var specs: MutableList<Int>? = null
    var content: String? = null

    var jsonPosition: Int = 0

    var displayInApp: Int = 1

    /**
     * Text in yyyy-MM-dd HH:mm form comes back as yyyy-MM-dd with the time dropped. Null or empty
     * input gives an empty string, and text that fails to parse is logged and also gives an empty
     * string.
     */
    fun getFormattedDate() = if (TextUtils.isEmpty(dateString)) "" else {
        try {
            DATE_FORMAT_FEED_DISPLAY.format(DATE_FORMAT_FEED_WWW.parse(dateString))
        } catch (e: Exception) {
            Timber.e(e)
            ""
        }
    }

    fun getBaseUrlForHtml(): String {
        return article_url.let {
            if (it.isNullOrEmpty()) "https://portal.example"
            else URL(it).let { url ->
                return url.protocol + "://" + url.host
            }
        }
    }

    /**
     * True when a separate content_url exists, or when content is null, empty or starts with http.
     * Inline content therefore counts as local only when it is non-empty text not starting with
     * http.
     */
    fun hasOnlineContent() = (!content_url.isNullOrEmpty() || content.let { it == null || it.isEmpty() || it.startsWith("http") })

    /**
     * Prefers content_url; otherwise article_url, which must then be non-null or the !! throws.
     */
    fun getOnlineContentUrl() = if (content_url.isNullOrEmpty()) article_url!! else content_url!!

    /**
     * For Spanish the shared text is the title with HTML stripped, then the article link on a new
     * line. Other languages share only a URL, falling back from article_url to article_og_url to
     * content_url to an empty string.
     */
    fun buildShareLink(ctx: Context): String {
        return if (LocaleManager.getLanguage(ctx) == "es") Html.fromHtml(title).toString() + "\n$article_url"
        else article_url ?: article_og_url ?: content_url ?: ""
    }

    fun showShare() = !TextUtils.isEmpty(article_url)

    /**
     * Adds the UTM parameters after & when the URL already has a query and after ? otherwise. The
     * campaign is requestPath with every slash removed, so news/pl becomes newspl.
     */
    fun getShareLink(): String? {
        if (article_url == null) return null
        val url = article_url!!
        return (if (url.contains("?")) "$url&" else "$url?") + "utm_source=portal-mobile&utm_medium=android&utm_campaign=${requestPath?.replace("/", "")}"
    }

    fun sendFeedAnalytics(ctx: Context) {
        // Skipped when the application does not implement Analytics, since Analytics.get(ctx)
        // relies on it.
        if (ctx.applicationContext !is Analytics) return
        // Sends a view_item event carrying the bundle built by analyticsData.
        Analytics.get(ctx)
                .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, analyticsData)
    }

    /**
     * Needs a non-null requestPath. Collects the module from the path prefix, the id passed to
     * Analytics.completeWithZeros with width 7, the title, and a category only when one was found.
     */
    private val analyticsData: Bundle
        private get() {
            val module = FeedData().getAnalyticsModule(requestPath!!)
            // A category is only reported for podcast (mp3) feeds
            val category = if ((FeedData.MODULE_MP3 == module)
                    && requestPath!!.contains("otolar")) "otolar" else if ((FeedData.MODULE_MP3 == module)
                    && requestPath!!.contains("kardio")) "kardio" else ""
            return Bundle().apply {
                putString("app_module", module)
                putString(FirebaseAnalytics.Param.ITEM_ID, Analytics.completeWithZeros(id.toLong(), 7))
                putString(FirebaseAnalytics.Param.ITEM_NAME, title)
                if (!TextUtils.isEmpty(category)) putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
            }
        }

    /**
     * Built from the id, a fixed type value and the title; the title must be non-null.
     */
    override val favItem: Fav
        get() = Fav(id, 6, title!!)

    /**
     * Higher priority comes first, so priority 5 sorts before 2. At equal priority, titles compare
     * case-insensitively, so Apple precedes banana. Both titles must be non-null.
     */
    override fun compareTo(other: Feed) = if (priority == other.priority) title!!.compareTo(other.title!!, true) else if (priority > other.priority) -1 else 1

    /**
     * Maps a request path to module identifiers by its leading segment. Both mappings test the
     * same prefixes in the same order, and unknown paths give an empty string or 0.
     */
    class FeedData {

        fun getAnalyticsModule(url: String) = when {
            url.startsWith("refreshers/") -> MODULE_REFRESHERS
            url.startsWith("news/") -> MODULE_NEWS
            url.startsWith("mp3/") -> MODULE_MP3
            url.startsWith("conferences/") -> MODULE_CONF
            url.startsWith("kalkulatory/") -> MODULE_CALC
            url.startsWith("pediatrics/") -> MODULE_PEDIATRICS
            url.startsWith("covid/") -> MODULE_COVID
            else -> ""
        }

        fun getBannerModule(url: String) = when {
            url.startsWith("refreshers/") -> Banner.REFRESHERS
            url.startsWith("news/") -> Banner.INFO
            url.startsWith("mp3/") -> Banner.INTERVIEWS
            url.startsWith("conferences/") -> Banner.CONFERENCIAS
            url.startsWith("kalkulatory/") -> Banner.CALCULATORS
            url.startsWith("pediatrics/") -> Banner.PEDIATRICS
            url.startsWith("covid/") -> Banner.COVID
            else -> 0
        }

        private val SUPPORTED_URLS = listOf("https://www.portal.example/feed/getMobileFeed/news/", "https://www.portal.example/feed/getMobileFeed/mp3/pl/kardio", "https://www.portal.example/feed/getMobileFeed/mp3/pl/otolar", "https://www.portal.example/feed/getMobileFeed/mp3/pl/radio", "https://www.portal.example/feed/getMobileFeed/mp3/pl/all", "https://www.portal.example/feed/getMobileFeed/mp3/kardioandradio", "https://www.portal.example/feed/getMobileFeed/kalkulatory/",
                "https://www.portal.example/feed/getMobileFeed/pediatrics/", "https://www.portal.example/feed/getMobileFeed/conferences/", "https://www.portal.example/feed/getMobileFeed/refreshers/mcmtextbook",
                "https://www.portal.example/feed/getMobileFeed/news/mcmtextbook",
                "https://www.portal.example/feed/getMobileFeed/covid/"
        )

        companion object {
            const val MP3_TYPE_OTOLAR = "otolar"
            const val MP3_TYPE_CARDIO = "kardio"
            const val MODULE_REFRESHERS = "refreshers"
            const val MODULE_NEWS = "news"
            const val MODULE_MP3 = "mp3"
            const val MODULE_CONF = "conferences"
            const val MODULE_CALC = "kalkulatory"
            const val MODULE_PEDIATRICS = "pediatrics"
            const val MODULE_COVID = "covid"
        }
    }

    companion object {
        /**
         * One parser for the incoming date text and one formatter for the displayed day, shared by
         * every instance.
         */
        private val DATE_FORMAT_FEED_WWW = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("pl_PL"))
        private val DATE_FORMAT_FEED_DISPLAY = SimpleDateFormat("yyyy-MM-dd", Locale("pl_PL"))
    }
}
