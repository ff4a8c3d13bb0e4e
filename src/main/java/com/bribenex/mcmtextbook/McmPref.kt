/*
 * Stores app settings as a singleton whose properties read and write SharedPreferences through
 * Kotpref delegates, giving the stated default when a key is unset.
 */
package com.bribenex.mcmtextbook

import com.chibatching.kotpref.KotprefModel

object McmPref : KotprefModel() {

    var acceptedTerms: Boolean by booleanPref(false)
    var acceptedTermsDate: Long by longPref(0)

    var showFreeAppNotice: Boolean by booleanPref(true)
    var paid: Boolean by booleanPref(false)
    var reminderNextDate: Long by longPref(0)

    /**
     * Each license counter reads zero until assigned.
     */
    var license_daysAfterStart: Int by intPref(0)
    var license_daysAfterActivation: Int by intPref(0)
    var license_daysToRegister: Int by intPref(0)
    var license_remindToSubscribeAfterDays: Int by intPref(0)
    var license_remindToSubscribeBeforeExpireDays: Int by intPref(0)

}
