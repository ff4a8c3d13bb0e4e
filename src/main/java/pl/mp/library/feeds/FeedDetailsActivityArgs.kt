/*
 * Carries a feed and its config to FeedDetailsActivity in a Bundle, under the keys "feed" and
 * "config". toBundle() writes each value as Parcelable if its declared class implements
 * Parcelable, else as Serializable, and otherwise throws. fromBundle() reads both values back and
 * rejects a missing key or a null value with IllegalArgumentException. A bundle built elsewhere is
 * read by these same key names.
 */
package pl.mp.library.feeds

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import pl.mp.library.feeds.data.FeedConfig

/**
 * Navigation arguments for FeedDetailsActivity; unlike FeedDetailsFragmentArgs, "config" is
 * required too.
 */
data class FeedDetailsActivityArgs(
  val feed: Feed,
  val config: FeedConfig
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // The check looks at the declared class, not at the value, so the same branch is taken on
    // every call.
    if (Parcelable::class.java.isAssignableFrom(Feed::class.java)) {
      result.putParcelable("feed", this.feed as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Feed::class.java)) {
      result.putSerializable("feed", this.feed as Serializable)
    } else {
      throw UnsupportedOperationException(Feed::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java)) {
      result.putParcelable("config", this.config as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
      result.putSerializable("config", this.config as Serializable)
    } else {
      throw UnsupportedOperationException(FeedConfig::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FeedDetailsActivityArgs {
      // Set before any value is read, so that this app's classes found in the bundle can be
      // loaded.
      bundle.classLoader = FeedDetailsActivityArgs::class.java.classLoader
      val __feed : Feed?
      if (bundle.containsKey("feed")) {
        if (Parcelable::class.java.isAssignableFrom(Feed::class.java) ||
            Serializable::class.java.isAssignableFrom(Feed::class.java)) {
          // A value of another type stored under "feed" fails this cast with a ClassCastException.
          __feed = bundle.get("feed") as Feed?
          if (__feed == null) {
            throw IllegalArgumentException(
                "Argument \"feed\" is marked as non-null but was passed a null value.")
          }
        } else {
          throw UnsupportedOperationException(Feed::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // A missing "feed" is an error here, as is a missing "config" below; neither argument has
        // a default.
        throw IllegalArgumentException("Required argument \"feed\" is missing and does not have an android:defaultValue")
      }
      val __config : FeedConfig?
      if (bundle.containsKey("config")) {
        if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
          __config = bundle.get("config") as FeedConfig?
          if (__config == null) {
            throw IllegalArgumentException(
                "Argument \"config\" is marked as non-null but was passed a null value.")
          }
        } else {
          throw UnsupportedOperationException(FeedConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"config\" is missing and does not have an android:defaultValue")
      }
      return FeedDetailsActivityArgs(__feed, __config)
    }
  }
}
