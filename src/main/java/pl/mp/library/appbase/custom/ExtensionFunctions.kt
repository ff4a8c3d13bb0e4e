package pl.mp.library.appbase.custom

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import pl.mp.library.appbase.Utils

/**
 * Converts defined density pixels on screen with defined sdpi to real screen dpi
 */
val Float.toPx: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * Inverse of toPx. Example: at density 2.0, 32f.toDp is 16f. Both use system metrics, not a
 * specific context's display.
 */
val Float.toDp: Float
    get() = this / Resources.getSystem().displayMetrics.density

val Context.appName: String
    get() = applicationInfo.loadLabel(packageManager).toString()

/**
 * An empty string hides the view and leaves the previous text in place.
 */
fun TextView.setTextIfExists(string: String) {
    if (string.isEmpty()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        text = string
    }
}

fun TextView.setTextIfExists(string: Spanned) {
    if (string.isEmpty()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        text = string
    }
}

/**
 * Adds scrolling flags to collapsing toolbar defined in parent appbar
 */
fun CollapsingToolbarLayout.enableHide() {
    // Throws ClassCastException unless the view's parent is an AppBarLayout, so call this only
    // after the view is attached to one.
    with(layoutParams as AppBarLayout.LayoutParams) {
        scrollFlags =
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }
}

/**
 * Adds scrolling flags to collapsing toolbar defined in parent appbar
 */
fun CollapsingToolbarLayout.disableHide() {
    with(layoutParams as AppBarLayout.LayoutParams) {
        scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
    }
}

/**
 * Changes color of both status bar and actionBar of given activity
 * @param colorId color to set
 */
fun AppCompatActivity.changeToolbarColor(colorId: Int) {
    // statusBarColor exists only from API 21. On older devices only the action bar changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.statusBarColor = Utils.changeColor(colorId, 0.8f)
    }
    supportActionBar?.setBackgroundDrawable(ColorDrawable(colorId))
}

/**
 * Changes color of both status bar and actionBar of given activity
 * @param colorId hex based color as string to set
 */
fun AppCompatActivity.changeToolbarColor(colorId: String) {
    // Color.parseColor throws IllegalArgumentException for unrecognised formats. Use forms such as
    // "#RRGGBB" or "#AARRGGBB".
    changeToolbarColor(Color.parseColor(colorId))
}

@SuppressLint("NewApi")
private fun View.showKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED toggles the keyboard, so calling this while it is shown hides it.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

@SuppressLint("NewApi")
private fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Checks all enabled chips unless all of them are already checked, otherwise unchecks them
 */
fun ChipGroup.toggleGroup() {
    // Every child must be a Chip, or the cast throws.
    val selectedSize = children.map { it as Chip }.toList().filter { it.isChecked }.count()
    val enabledSize = children.map { it as Chip }.toList().filter { it.isEnabled }.count()
    // Example: with 3 enabled chips all checked, they are all unchecked; with 2 of 3 checked, all
    // enabled chips are checked.
    val shouldCheckAll = (selectedSize != enabledSize)

    // Disabled chips are never changed.
    children.map { it as Chip }.forEach { if (it.isEnabled) it.isChecked = shouldCheckAll }
}
