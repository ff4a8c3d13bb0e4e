/*
 * Describes an image that Gson fills from JSON by the serialized names and that Room stores as an
 * entity keyed by id. Room needs type converters for the list and date fields, as in
 * RoomConverters. getProperHeight turns the stored height into a pixel height, scaled down for
 * wide images and up by screen density.
 */
package pl.mp.library.appbase.kotlin

import android.content.res.Resources
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlin.math.roundToInt

@Entity
class Image (
        @SerializedName("image_id") @PrimaryKey var id:     Int,
        @SerializedName("image_url")        var url:            String?,
        @SerializedName("image_v")          var width:          Int,
        @SerializedName("image_h")          var height:         Int,
        @SerializedName("image_action_rect")var actionRect:     List<Int>,
        @SerializedName("image_kind_idx")   var kindId:         Int,
        @SerializedName("created_on")       var createdOn:      Date,
        @SerializedName("updated_on")       var updatedOn:      Date,
                                            @ColumnInfo @Transient var data: ByteArray? = null
) {

    companion object {
        const val STATIC        = 1
        const val ANIMATED      = 2
    }

    fun getProperHeight():Int {
        // Width is divided by 1000 and rounded, so widths 1000 to 1499 give factor 1, 1500 to 2499
        // give 2; widths below 500 also give 1.
        val scaleFactor =  (width.toDouble() / 1000).roundToInt().coerceAtLeast(1)
        // scaleFactor is an Int, so height is integer-divided before density is applied: width
        // 2000, height 901 gives factor 2, 450, then 900 at density 2.0.
        return (height/scaleFactor * Resources.getSystem().displayMetrics.density).toInt()
    }



}
