package pl.mp.library.book.room

/**
 * Not a Room entity, so no table backs this; every field may be null.
 */
data class BookInterface (
    var id: Int?,
    var name: String?,
    var content: String?,
    var type: String?,
    var js: String?
    )
