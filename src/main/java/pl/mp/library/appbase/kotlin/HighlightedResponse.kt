/*
 * Holds an update string alongside the list of highlighted items.
 */
package pl.mp.library.appbase.kotlin

data class HighlightedResponse (
        var updated: String,
        var highlighted: List<Highlighted>
)
