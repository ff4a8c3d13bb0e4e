/*
 * Defines the Room FTS4 full-text table "FTSearchBookV4", which holds a book's searchable text
 * alongside display-ready copies and a link.
 */
package pl.mp.library.book.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4

/**
 * Columns listed in notIndexed are stored and returned with rows but not tokenized, so MATCH
 * queries search only title, content, keywords and subtitle.
 */
@Fts4(notIndexed = ["titleFormatted", "subtitleFormatted", "link"])
@Entity(tableName = "FTSearchBookV4")
data class BookFts4(
    @ColumnInfo(name = "title") var title: String?,
    @ColumnInfo(name = "content") var content: String?,
    @ColumnInfo(name = "keywords") var keywords: String?,
    @ColumnInfo(name = "subtitle") var subtitle: String?,
    @ColumnInfo(name = "titleFormatted") var titleFormatted:String?,
    @ColumnInfo(name = "subtitleFormatted") var subtitleFormatted: String?,
    @ColumnInfo(name = "link") var link:String?,
)
