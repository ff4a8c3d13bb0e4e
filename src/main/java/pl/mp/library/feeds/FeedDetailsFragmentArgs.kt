/*
 * Carries the arguments of the feed details screen: a required Feed and an optional FeedConfig,
 * stored under the keys "feed" and "config". toBundle and toSavedStateHandle write them.
 * fromBundle and fromSavedStateHandle read them back into a new instance, so the writing and
 * reading sides must keep the same keys. Each method chooses Parcelable or Serializable storage at
 * run time by checking which interface the class implements. A Feed that implements neither cannot
 * be stored, and toBundle and toSavedStateHandle then throw UnsupportedOperationException.
 */
package pl.mp.library.feeds

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import pl.mp.library.feeds.data.FeedConfig

/**
 * Feed is required. Config defaults to null, which the read methods also use when the "config" key
 * is absent.
 */
data class FeedDetailsFragmentArgs(
  val feed: Feed,
  val config: FeedConfig? = null
) : NavArgs {
  /**
   * Each cast below runs only in the branch whose isAssignableFrom check matched, so it always
   * targets the interface Feed or FeedConfig really implements.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    if (Parcelable::class.java.isAssignableFrom(Feed::class.java)) {
      result.putParcelable("feed", this.feed as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Feed::class.java)) {
      result.putSerializable("feed", this.feed as Serializable)
    } else {
      throw UnsupportedOperationException(Feed::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    // Unlike feed, a FeedConfig that is neither Parcelable nor Serializable is skipped without an
    // error, leaving no "config" key. A null config is still written as a null value under the
    // key, and fromBundle reads it back as null.
    if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java)) {
      result.putParcelable("config", this.config as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
      result.putSerializable("config", this.config as Serializable?)
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(Feed::class.java)) {
      result.set("feed", this.feed as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Feed::class.java)) {
      result.set("feed", this.feed as Serializable)
    } else {
      throw UnsupportedOperationException(Feed::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java)) {
      result.set("config", this.config as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
      result.set("config", this.config as Serializable?)
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FeedDetailsFragmentArgs {
      // Setting the class loader before any get lets the Bundle find app classes such as Feed when
      // it unparcels them; the default loader may not find them.
      bundle.classLoader = FeedDetailsFragmentArgs::class.java.classLoader
      val __feed : Feed?
      if (bundle.containsKey("feed")) {
        if (Parcelable::class.java.isAssignableFrom(Feed::class.java) ||
            Serializable::class.java.isAssignableFrom(Feed::class.java)) {
          // A stored value of another type fails this cast with ClassCastException. A key that is
          // present but holds null is rejected below, because feed is non-null.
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
        throw IllegalArgumentException("Required argument \"feed\" is missing and does not have an android:defaultValue")
      }
      val __config : FeedConfig?
      if (bundle.containsKey("config")) {
        if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
          __config = bundle.get("config") as FeedConfig?
        } else {
          throw UnsupportedOperationException(FeedConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __config = null
      }
      return FeedDetailsFragmentArgs(__feed, __config)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FeedDetailsFragmentArgs {
      val __feed : Feed?
      if (savedStateHandle.contains("feed")) {
        if (Parcelable::class.java.isAssignableFrom(Feed::class.java) ||
            Serializable::class.java.isAssignableFrom(Feed::class.java)) {
          __feed = savedStateHandle["feed"]
          if (__feed == null) {
            throw IllegalArgumentException("Argument \"feed\" is marked as non-null but was passed a null value")
          }
        } else {
          throw UnsupportedOperationException(Feed::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"feed\" is missing and does not have an android:defaultValue")
      }
      // As in fromBundle, a missing "config" key yields null, while a present key with an
      // unsupported FeedConfig type throws.
      val __config : FeedConfig?
      if (savedStateHandle.contains("config")) {
        if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
          __config = savedStateHandle["config"]
        } else {
          throw UnsupportedOperationException(FeedConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __config = null
      }
      return FeedDetailsFragmentArgs(__feed, __config)
    }
  }
}
