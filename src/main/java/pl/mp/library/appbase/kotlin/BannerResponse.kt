package pl.mp.library.appbase.kotlin

/**
 * Gson-parsed body of the banner request: the raw updated string and its banner list.
 */
data class BannerResponse(var updated: String, var banners: List<Banner>)
