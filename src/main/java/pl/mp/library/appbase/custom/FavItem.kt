/*
 * Adds bookmark behaviour to any screen with one item. The item's Fav is looked up by id and type
 * to tell whether it is saved, the state is toggled by a delete or an insert, and a filled or
 * outlined star icon shows the result. Call invalidateFavIcon after changeFavState so the icon
 * matches the new state.
 */
package pl.mp.library.appbase.custom

import android.content.Context
import android.view.MenuItem
import androidx.core.content.ContextCompat
import pl.mp.library.appbase.R
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.local.Fav

interface FavItem {
    val favItem: Fav

    fun isFav(ctx: Context): Boolean = AppDb.getInstance(ctx).dao().getFav(favItem.id, favItem.type) != null

    fun changeFavState(ctx: Context) {
        val dao = AppDb.getInstance(ctx).dao()
        if (isFav(ctx)) {
            dao.delete(favItem)
        } else {
            dao.insert(favItem)
        }
    }

    fun invalidateFavIcon(ctx: Context, menu: MenuItem) {
        if (!isFav(ctx)) {
            menu.icon = ContextCompat.getDrawable(ctx, R.drawable.ic_star_border_white_24dp)
        } else {
            menu.icon = ContextCompat.getDrawable(ctx, R.drawable.ic_star_white_24dp)
        }
    }
}
