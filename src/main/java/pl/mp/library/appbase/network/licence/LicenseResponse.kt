/*
 * Carries the days left on an active licence, or null when unset.
 */
package pl.mp.library.appbase.network.licence

import androidx.annotation.Keep

@Keep
data class LicenseResponse(var daysToEndLicenseActive: Int? = null)
