package pl.mp.library.book.data

import pl.mp.library.appbase.custom.MPWebView

fun MPWebView.showBookPageContent(content: String) {
    this.settings.textZoom = BookPref.bookTextZoom
    // File access must stay on for both the file URL branch and local book images.
    this.settings.allowFileAccess = true
    linkHelper = BookLinkHelper()
    setClient()

    val id = BookInfo.Book.find().id
    if (content.startsWith("file://")) {
        loadUrl(content)
    } else {
        // Relative image paths in the page content resolve against the book's image directory
        loadDataWithBaseURL(
            "file:///" + BookInfo.get(id).bookImagesPath,
            content,
            "text/html",
            "UTF-8",
            null
        )
    }
}
