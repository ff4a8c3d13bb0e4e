/*
 * Builds the NavDirections for the action_feedDetailsFragment_self action, carrying a Feed and an
 * optional FeedConfig. The companion factory is the only way to get one, since both constructors
 * are private, and callers see only NavDirections. The arguments use the same "feed" and "config"
 * keys that FeedDetailsFragmentArgs.fromBundle reads on the receiving side.
 */
package pl.mp.library.feeds

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import pl.mp.library.feeds.data.FeedConfig

class FeedDetailsFragmentDirections private constructor() {
  private data class ActionFeedDetailsFragmentSelf(
    val feed: Feed,
    val config: FeedConfig? = null
  ) : NavDirections {
    override val actionId: Int = R.id.action_feedDetailsFragment_self

    @Suppress("CAST_NEVER_SUCCEEDS")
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
          result.putParcelable("config", this.config as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(FeedConfig::class.java)) {
          result.putSerializable("config", this.config as Serializable?)
        }
        return result
      }
  }

  public companion object {
    fun actionFeedDetailsFragmentSelf(feed: Feed, config: FeedConfig? = null): NavDirections =
        ActionFeedDetailsFragmentSelf(feed, config)
  }
}
