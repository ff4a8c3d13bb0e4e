/*
 * Builds the navigation directions used when leaving the table screen. The only action defined
 * here leads to the page screen and carries a page id, page name, anchor and query. Global actions
 * to the table, page and image screens are forwarded to NavBookDirections. The private constructor
 * leaves the companion functions as the only entry points.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.navigation.NavDirections

public class TableFragmentDirections private constructor() {
  /**
   * Being a data class, two instances are equal when all four arguments match; omitted arguments
   * default to 0 or null.
   */
  private data class ActionTableFragmentToPageFragment(
    public val pageId: Int = 0,
    public val pageName: String? = null,
    public val anchor: String? = null,
    public val query: String? = null
  ) : NavDirections {
    public override val actionId: Int = R.id.action_tableFragment_to_pageFragment

    /**
     * A new Bundle is built on every read, and null strings are still stored as null values under
     * their keys.
     */
    public override val arguments: Bundle get() {
      val result = Bundle()
      result.putInt("pageId", this.pageId)
      result.putString("pageName", this.pageName)
      result.putString("anchor", this.anchor)
      result.putString("query", this.query)
      return result
    }
  }

  public companion object {
    public fun actionTableFragmentToPageFragment(
      pageId: Int = 0,
      pageName: String? = null,
      anchor: String? = null,
      query: String? = null
    ): NavDirections = ActionTableFragmentToPageFragment(pageId, pageName, anchor, query)

    /**
     * These global actions add nothing here and pass their arguments unchanged to
     * NavBookDirections.
     */
    public fun actionGlobalTableFragment(
      tableName: String,
      tableId: Int = 0,
      query: String? = null
    ): NavDirections = NavBookDirections.actionGlobalTableFragment(tableName, tableId, query)

    public fun actionGlobalPageFragment(
      pageId: Int = 0,
      pageName: String? = null,
      anchor: String? = null,
      query: String? = null
    ): NavDirections = NavBookDirections.actionGlobalPageFragment(pageId, pageName, anchor, query)

    public fun actionGlobalImageFragment(imageName: String, query: String? = null): NavDirections =
        NavBookDirections.actionGlobalImageFragment(imageName, query)
  }
}
