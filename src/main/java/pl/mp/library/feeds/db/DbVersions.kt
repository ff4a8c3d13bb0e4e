package pl.mp.library.feeds.db

object DbVerisons {
    const val FEEDS_DB_VERSION = 1
}
