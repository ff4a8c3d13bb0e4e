/*
 * Builds NavDirections for three global navigation actions, which lead to the table, page and
 * image fragments. The private constructor and private data classes mean callers get instances
 * only through the companion factory functions, typed as NavDirections. Each direction pairs a
 * fixed action id with a Bundle that is built anew on every read of arguments. Every field goes
 * into that Bundle under its own name, including nulls and default zeros.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.navigation.NavDirections

class NavBookDirections private constructor() {
    private data class ActionGlobalTableFragment(
        val tableName: String,
        val tableId: Int = 0,
        val query: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_global_tableFragment

        /**
         * For example, actionGlobalTableFragment("x") yields tableName "x", tableId 0 and a null
         * query in the bundle.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("tableName", tableName)
            result.putInt("tableId", tableId)
            result.putString("query", query)
            return result
        }
    }

    private data class ActionGlobalPageFragment(
        val pageId: Int = 0,
        val pageName: String? = null,
        val anchor: String? = null,
        val query: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_global_pageFragment

        /**
         * All four keys are always written, so the destination sees pageId 0 and null strings for
         * anything the caller left out.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putInt("pageId", pageId)
            result.putString("pageName", pageName)
            result.putString("anchor", anchor)
            result.putString("query", query)
            return result
        }
    }

    private data class ActionGlobalImageFragment(
        val imageName: String,
        val query: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_global_imageFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("imageName", imageName)
            result.putString("query", query)
            return result
        }
    }

    companion object {
        fun actionGlobalTableFragment(
            tableName: String,
            tableId: Int = 0,
            query: String? = null
        ): NavDirections = ActionGlobalTableFragment(tableName, tableId, query)

        /**
         * Every parameter is optional; calling with no arguments gives a page direction with
         * pageId 0 and no name, anchor or query.
         */
        fun actionGlobalPageFragment(
            pageId: Int = 0,
            pageName: String? = null,
            anchor: String? = null,
            query: String? = null
        ): NavDirections = ActionGlobalPageFragment(pageId, pageName, anchor, query)

        /**
         * imageName is required, while query defaults to null and is still stored in the bundle.
         */
        fun actionGlobalImageFragment(
            imageName: String,
            query: String? = null
        ): NavDirections = ActionGlobalImageFragment(imageName, query)
    }
}
