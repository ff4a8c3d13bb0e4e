/*
 * Carries a feed's URL and display options, with defaults, and lets them pass between Android
 * components as a Parcelable. writeToParcel writes the fields in declaration order, and the
 * Creator reads them back in that same order, so the two must change together. Booleans travel as
 * the ints 1 and 0.
 */
package pl.mp.library.feeds.data

import android.os.Parcel
import android.os.Parcelable

import pl.mp.library.feeds.R

data class FeedConfig(
        val url: String,
        val viewId: Int = R.layout.item_news,
        val titleId: Int = 0,
        val showArticleTitle: Boolean = false,
        val showOnlyWebContent: Boolean = false,
        val showDate: Boolean = true,
        val showCategory: Boolean = false,
        val showShare: Boolean = true,
        val showDetailsInActivity: Boolean = false,
        val showSearch: Boolean = false) : Parcelable {
    /**
     * Zero means no special objects, such as file descriptors, are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match the reads in createFromParcel exactly; otherwise later values
        // land in the wrong fields.
        out.writeString(url)
        out.writeInt(viewId)
        out.writeInt(titleId)
        // Written as 1 or 0; on reading, any non-zero int becomes true.
        out.writeInt(if (showArticleTitle) 1 else 0)
        out.writeInt(if (showOnlyWebContent) 1 else 0)
        out.writeInt(if (showDate) 1 else 0)
        out.writeInt(if (showCategory) 1 else 0)
        out.writeInt(if (showShare) 1 else 0)
        out.writeInt(if (showDetailsInActivity) 1 else 0)
        out.writeInt(if (showSearch) 1 else 0)
    }

    class Creator : Parcelable.Creator<FeedConfig> {
        override fun createFromParcel(parcel: Parcel): FeedConfig {
            return FeedConfig(
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<FeedConfig?> {
            return arrayOfNulls(size)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeedConfig> = Creator()
    }
}
