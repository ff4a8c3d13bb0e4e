/*
 * Fixed settings for this app build: the book and book config it uses, its server and product
 * identifiers, and the links shown on the about screen.
 */
package unnamed

import com.bribenex.mcmtextbook.AboutActivity
import pl.mp.library.book.data.BookInfo
import pl.mp.mcmaster.R

object AppFlavour {
    val book: BookInfo.Book = BookInfo.Book.MCMASTER_SAE
    val bookConfig = BookInfo.McmSae()
    val serverId: String = "78"
    const val productId = 21696
    const val billingProductId = "78"

    /**
     * This is a getter, so each read builds a new list. Each option pairs a label with a string
     * resource that holds its link.
     */
    val aboutLinks: List<AboutActivity.Option>
        get() = buildList {
            add(
                AboutActivity.Option(
                    "About the McMaster Textbook South Asian Edition",
                    R.string.link_about_sae
                )
            )
            add(AboutActivity.Option("Message from the editors in chief", R.string.link_msg_from_editors))
            add(AboutActivity.Option("Contributors", R.string.link_editors))
        }
}
