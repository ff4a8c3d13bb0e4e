/*
 * Shows search suggestions from a cursor as list items. newView inflates the item_suggestions
 * layout, and bindView fills its two text views from the suggestion title and subtitle columns,
 * rendering each as HTML.
 */
package pl.mp.library.appbase.db

import android.app.SearchManager
import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.parseAsHtml
import androidx.cursoradapter.widget.CursorAdapter
import pl.mp.library.appbase.R

/**
 * Passing false to CursorAdapter turns off automatic requery of the cursor.
 */
class SimpleSuggestionsAdapter(context: Context, cursor: Cursor) : CursorAdapter(context, cursor, false) {

    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View = layoutInflater.inflate(R.layout.item_suggestions, parent, false)

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // getColumnIndex returns -1 for an absent column, so the cursor must carry both suggestion
        // text columns.
        val title = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
        val subtitle = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2))

        view.findViewById<TextView>(android.R.id.text1).text = title.parseAsHtml()
        view.findViewById<TextView>(android.R.id.text2).text = subtitle.parseAsHtml()
    }

}
