/*
 * Exposes the global actions reachable from the zoom screen, each forwarding unchanged to
 * NavBookDirections, so a tableId of 0 and a null page name, anchor and query apply when omitted.
 * This screen has no local action of its own.
 */
package pl.mp.library.book

import androidx.navigation.NavDirections

class ImageZoomFragmentDirections private constructor() {
  companion object {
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
