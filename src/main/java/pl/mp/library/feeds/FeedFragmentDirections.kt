/*
 * Builds navigation actions that leave the feed list, each carrying a Feed and a FeedConfig. The
 * companion's two factories are the only way to create the private NavDirections classes, and they
 * return them typed only as NavDirections. Each class has a fixed action id, and its arguments
 * getter packs the values into a new Bundle under "feed" and "config". The getter checks on every
 * access whether each type is Parcelable or, failing that, Serializable. An unsupported type
 * therefore fails when the arguments are read, not when the action is created.
 */
package pl.mp.library.feeds

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import pl.mp.library.feeds.data.FeedConfig

class FeedFragmentDirections private constructor() {
  /**
   * The config is optional here, and a null config is still stored under "config" as a null value.
   */
  private data class ActionFeedFragmentToFeedDetails(
    val feed: Feed,
    val config: FeedConfig? = null,
  ) : NavDirections {
    override val actionId: Int = R.id.action_feedFragment_to_feed_details

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // Parcelable is tried before Serializable, so a type that implements both is stored as a
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Feed::class.java)) {
          result.putParcelable("feed", this.feed as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Feed::class.java)) {
          result.putSerializable("feed", this.feed as Serializable)
        } else {
          throw UnsupportedOperationException(Feed::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Unlike the feed, a FeedConfig that is neither Parcelable nor Serializable is left out of
        // the Bundle without an error.
        if (Parcelable::class.java.isAssignableFrom(FeedConfig::class.java)) {
          result.putParcelable("config", this.config as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
          result.putSerializable("config", this.config as Serializable?)
        }
        return result
      }
  }

  /**
   * This variant requires a non-null config.
   */
  private data class ActionFeedFragmentToFeedDetailsActivity(
    val feed: Feed,
    val config: FeedConfig,
  ) : NavDirections {
    override val actionId: Int = R.id.action_feedFragment_to_feed_details_activity

    override val arguments: Bundle
      get() {
        val result = Bundle()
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
          // Here an unsupported FeedConfig type throws, just as an unsupported Feed does.
          throw UnsupportedOperationException(FeedConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  companion object {
    /**
     * FeedFragment calls this with the feed only, so its config argument is null.
     */
    fun actionFeedFragmentToFeedDetails(feed: Feed, config: FeedConfig? = null): NavDirections =
        ActionFeedFragmentToFeedDetails(feed, config)

    fun actionFeedFragmentToFeedDetailsActivity(feed: Feed, config: FeedConfig): NavDirections =
        ActionFeedFragmentToFeedDetailsActivity(feed, config)
  }
}
