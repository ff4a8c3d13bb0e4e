/*
 * Builds NavDirections for leaving the page screen. One action reopens the page screen itself with
 * new arguments. The other three forward unchanged to global actions on NavBookDirections. Each
 * result carries an action id plus a Bundle of arguments.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.navigation.NavDirections

class PageFragmentDirections private constructor() {
    /**
     * Writes the same keys that PageFragmentArgs.fromBundle reads, so the reopened page can
     * rebuild its arguments. For example, actionPageFragmentSelf(pageId = 5) gives a bundle with
     * pageId 5 and three null strings.
     */
    private data class ActionPageFragmentSelf(
        public val pageId: Int = 0,
        public val pageName: String? = null,
        public val anchor: String? = null,
        public val query: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_pageFragment_self

        /**
         * Builds a new Bundle on every access from the current field values.
         */
        override val arguments: Bundle
            get() {
                val __outBundle: Bundle = Bundle()
                __outBundle.putInt("pageId", this.pageId)
                __outBundle.putString("pageName", this.pageName)
                __outBundle.putString("anchor", this.anchor)
                __outBundle.putString("query", this.query)
                return __outBundle
            }
    }

    companion object {
        fun actionPageFragmentSelf(
            pageId: Int = 0,
            pageName: String? = null,
            anchor: String? = null,
            query: String? = null
        ): NavDirections = ActionPageFragmentSelf(
            pageId = pageId,
            pageName = pageName,
            anchor = anchor,
            query = query
        )

        /**
         * tableName has no default, so callers must always supply it; tableId and query keep the
         * global action's defaults.
         */
        fun actionGlobalTableFragment(
            tableName: String,
            tableId: Int = 0,
            query: String? = null
        ): NavDirections = NavBookDirections.actionGlobalTableFragment(
            tableName = tableName, tableId =
                tableId, query = query
        )

        fun actionGlobalPageFragment(
            pageId: Int = 0,
            pageName: String? = null,
            anchor: String? = null,
            query: String? = null
        ): NavDirections = NavBookDirections.actionGlobalPageFragment(
            pageId = pageId, pageName =
                pageName, anchor = anchor, query = query
        )

        /**
         * imageName is required; query may be omitted and then passes on as null.
         */
        fun actionGlobalImageFragment(imageName: String, query: String? = null):
                NavDirections = NavBookDirections.actionGlobalImageFragment(
            imageName =
                imageName, query = query
        )
    }
}
