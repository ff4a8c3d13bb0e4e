/*
 * Builds the navigation actions reachable from the image screen. The local action to the zoom
 * screen is a private data class whose actionId is the resource id and whose arguments Bundle
 * carries imagePath under the key the zoom screen's args read. The three global actions only
 * forward to NavBookDirections with the same defaults.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.navigation.NavDirections

class ImageFragmentDirections private constructor() {
  private data class ActionImageFragmentToImageZoomFragment(
    val imagePath: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_imageFragment_to_imageZoomFragment

    /**
     * The Bundle is built anew on each read, so every caller gets a fresh one.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("imagePath", this.imagePath)
        return result
      }
  }

  companion object {
    fun actionImageFragmentToImageZoomFragment(imagePath: String): NavDirections =
        ActionImageFragmentToImageZoomFragment(imagePath)

    fun actionGlobalTableFragment(tableName: String, tableId: Int = 0, query: String? = null):
        NavDirections = NavBookDirections.actionGlobalTableFragment(tableName, tableId, query)

    fun actionGlobalPageFragment(
      pageId: Int = 0,
      pageName: String? = null,
      anchor: String? = null,
      query: String? = null
    ): NavDirections = NavBookDirections.actionGlobalPageFragment(pageId, pageName, anchor,
        query)

    fun actionGlobalImageFragment(imageName: String, query: String? = null): NavDirections =
        NavBookDirections.actionGlobalImageFragment(imageName, query)
  }
}
