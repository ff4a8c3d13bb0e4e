/*
 * Room entity and Gson model for a promo stripe item, whose serialized names map feed fields to
 * columns. The analytics methods send display and click events carrying the item's id and name,
 * and getStripeName picks the label to show.
 */
package pl.mp.library.appbase.kotlin

import android.content.Context
import android.os.Bundle
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import pl.mp.library.appbase.custom.Analytics

/**
 * Defaults let an instance be built when feed fields are missing. restrictionList defaults to [0],
 * the platform value HighlightedDao uses when there is no server info.
 */
@Entity(tableName = "promo_items")
data class Highlighted(
        @SerializedName("item_idx") @PrimaryKey(autoGenerate = false) var id: Int = 0,
        @SerializedName("stripe_name") var name: String = "",
        @SerializedName("stripe_altname") var altName: String? = "",
        @SerializedName("highlight_restrictions_list") var restrictionList: List<Int> = listOf(0),
        @SerializedName("highlight_platforms_list") var platformsList: List<Int> = listOf(),
        @SerializedName("highlight_match_idx") var matchId: Int = 0,
        @SerializedName("moveto_idx") var moveToId: Int = 0,
        @SerializedName("highlight_startdate") var startDate: Date = Date(0),
        @SerializedName("highlight_enddate") var endDate: Date = Date(0),
        @SerializedName("created_on") var createdOn: String = "",
        @SerializedName("updated_on") var updatedOn: String = "") {

    /**
     * Returns promo name.
     */
    fun getStripeName() : String {

        // Example: altName "Promo" gives "Promo", while a null or empty altName falls back to
        // name. The ?: "" only satisfies the nullable type.
        return if (altName.isNullOrEmpty()) name else altName ?: ""
    }

    /**
     * Logs promo display event.
     */
    fun promoAnalyticsDisplay(ctx: Context) {

        // app_module is always "drugs", whatever screen shows the item.
        val bundle = Bundle()
        bundle.putString("app_module", "drugs")
        bundle.putString("item_id", id.toString())
        bundle.putString("item_name", name)
        Analytics.get(ctx).logEvent("stripe_display", bundle)
    }

    /**
     * Logs promo click event.
     */
    fun promoAnalyticsClick(ctx: Context) {

        // Same bundle as the display event; only the event name differs.
        val bundle = Bundle()
        bundle.putString("app_module", "drugs")
        bundle.putString("item_id", id.toString())
        bundle.putString("item_name", name)
        Analytics.get(ctx).logEvent("stripe_click", bundle)
    }

    companion object {

        const val MATCH_BY_ID = 4
        const val MATCH_FIRST_WORD = 1
        const val MATCH_WHOLE_WORD = 2
        const val MATCH_WITH_SUFFIX = 3
    }
}
