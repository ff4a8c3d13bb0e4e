/*
 * Day counts and reminder thresholds for a licence, each nullable so a value that is not set stays
 * null.
 */
package pl.mp.library.appbase.network.licence

import androidx.annotation.Keep

@Keep
data class LicenseConfigDays(var daysAfterStart: Int? = null,
                        var daysAfterActivation: Int? = null,
						var daysToRegister: Int? = null,
						var remindToSubscribeAfterDays: Int? = null,
						var remindToSubscribeBeforeExpireDays: Int? = null)
