/*
 * Banner is both a Room entity and a Gson-mapped record for banners delivered as JSON, with most
 * fields taken from "banner_"-prefixed keys. The companion object holds the integer codes for its
 * status, context, page, display and module fields. Banners sort by a rank derived from contextId,
 * so that a sorted list puts more specific contexts ahead of the home context.
 */
package pl.mp.library.appbase.kotlin

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date

@Entity
data class Banner(
        @SerializedName("banner_id") @PrimaryKey var id: Int=0,
        @SerializedName("banner_name") var name: String="",
        @SerializedName("banner_action") var action: String?="",
        @SerializedName("banner_restriction_idx") var restrictionId: Int=0,
        @SerializedName("banner_restrictions_list") var restrictionList: List<Int> = listOf(0),
        @SerializedName("banner_pool_status_idx") var poolStatus: Int=0,
        @SerializedName("banner_hide_status_idx") var hideStatus: Int=0,
        @SerializedName("banner_match_status_idx") var matchStatus: Int=0,
        @SerializedName("banner_sponsor_idx") var sponsorId: Int=0,
        @SerializedName("banner_platforms_list") var platformsList: List<Int> = emptyList(),
        @SerializedName("banner_applications_list") var applicationsList: List<Int> = emptyList(),
        @SerializedName("banner_module_idx") var moduleId: Int=0,
        @SerializedName("banner_page_list") var pageList: List<Int> = emptyList(),
        @SerializedName("banner_display_limit") var displayLimit: Int=0,
        @SerializedName("banner_context_idx") var contextId: Int=0,
        @SerializedName("banner_contexts_list") var contextsList: List<Int> = emptyList(),
        @SerializedName("banner_startdate") var startDate: Date = Date(0),
        @SerializedName("banner_enddate") var endDate: Date = Date(0),
        @SerializedName("created_on") var createdOn: String= "",
        @SerializedName("updated_on") var updatedOn: String="",
        @SerializedName("banner_multiplier") var multiplier: Int=0,
        @SerializedName("banner_display_mode_idx") var displayMode: Int=0,
        @SerializedName("banner_display_legal_idx") var legal: Int=0,
        var imageId: Int=0,
        @SerializedName("images") @Ignore var images: List<Image> = emptyList(),
        @ColumnInfo(name = "display") var displayCount: Int=0
) : Comparable<Banner> {

    // A lower value sorts earlier. For example, CTX_ITEM (4) ranks 1 and CTX_SUBST (1) ranks 3, so
    // the rank does not follow the code's numeric order. CTX_NONE and unknown codes rank 100, and
    // CTX_HOME ranks 1000, which places home banners after all others.
    val priorityInt: Int
        get() = when(contextId){
            CTX_ITEM -> 1
            CTX_TRADENAME -> 2
            CTX_SUBST -> 3
            CTX_ATC -> 4
            CTX_FIRM -> 5
            CTX_CHAPTER -> 6
            CTX_ARTICLE -> 7
            CTX_SPEC -> 8
            CTX_HOME -> 1000
            else -> 100
        }

    // Sorting is ascending by rank: an item banner against a home banner gives 1.compareTo(1000),
    // a negative result, so the item banner comes first. Banners with the same context compare as
    // 0.
    override fun compareTo(other: Banner): Int {
        return (priorityInt).compareTo(other.priorityInt)
    }

    companion object {
        /**
         * Both app codes equal 1 and are plain vals rather than const.
         */
        @Suppress("unused")
        val APP_MOBILE:Int=1
        @Suppress("unused")
        val APP_ANDROID:Int=1

        const val POOLED=1
        const val NOT_POOLED=0

        const val NO_HIDING=0
        const val HIDE=1

        const val MATCH_NO_LICENSE_SPONSOR=0
        const val MATCH_SPONSOR=1
        const val MATCH_ALL=-1

        /**
         * These are the values that priorityInt reads from contextId.
         */
        const val CTX_NONE=0
        const val CTX_SUBST=1
        const val CTX_ATC=2
        const val CTX_FIRM=3
        const val CTX_ITEM=4
        const val CTX_TRADENAME=5
        const val CTX_CHAPTER=6
        const val CTX_ARTICLE=7
        const val CTX_SPEC=8
        const val CTX_HOME=9

        const val PAGE_DEFAULT=1
        const val PAGE_MODULE_MAIN=0

        const val DISPLAY_MODE_DEFAULT=0
        const val DISPLAY_MODE_BOTTOM=1
        const val DISPLAY_MODE_POPUP=2

        const val LEGAL_DEFAULT=0
        const val LEGAL_SHOW=1

        const val TARGET_ALL=0
        const val TARGET_DOCTORS=1

        /**
         * The value 0 matches the default of displayLimit, so a banner built with defaults carries
         * UNLIMITED.
         */
        const val UNLIMITED=0

        //Module w nawigacji
        const val HOME=1
        /**
         * The default moduleId of 0 matches none of these module codes, which start at 1.
         */
        const val DRUGS=2
        const val BOOK=3
        const val GAB=4
        const val INFO=5
        const val TNM=6
        const val INTERVIEWS=7
        const val OFFICE=8
        const val CALCULATORS=9
        const val CONFERENCIAS=10
        const val CALENDAR=11
        const val PEDIATRICS=12
        const val ESC=13
        const val REFRESHERS=14
        const val COVID=15
        const val GUIDELINES=16



    }
}
