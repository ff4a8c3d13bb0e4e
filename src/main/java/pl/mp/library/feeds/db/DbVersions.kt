/*
 * Keeps FEEDS_DB_VERSION as a compile-time constant, currently 1.
 */
package pl.mp.library.feeds.db

object DbVersions {
    const val FEEDS_DB_VERSION = 1
}
