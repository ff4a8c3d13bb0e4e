package pl.mp.library.book.room

import pl.mp.library.book.data.PageInfo

data class Table (

        var id: Int?,

        var name: String?,

        var content: String?,

        var descr: String?,

        var chapter: Int?

) : PageInfo(){

    /**
     * Tables use descr, not name, as their toolbar title.
     */
    override fun getToolbarTitle(): String = descr ?: ""

}
