/*
 * Holds one server licence record: parseServerInfo fills it from a raw byte response, and
 * instances are kept as JSON strings in AppData.legacyServer. The companion functions deserialize
 * those strings on every call to find, list, check or remove records by module. spec is normalized
 * into a comma-wrapped list so membership tests match whole ids. Licence and token validity fields
 * hold epoch seconds as text.
 */
package pl.mp.library.appbase.legacy

import com.google.gson.Gson
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.kotlin.BannerApi
import java.io.Serializable
import java.util.Date

class LegacyServerInfo : Serializable {
    var token: String = ""
    var licenceMsg: String = ""
    var login: String = ""
    var isDoctor: Boolean = false
    var sponsorId: Int = 0
    var tokenValid: String = ""
    var licenceValid: String = ""
    var cumulativeLicenceValid: String = ""
    var licenseDescr: String = ""
    var licenceSponsors: String = ""
    var spec: String = ""
    var module: String = ""

    fun isDoctorInt(): Int {
        return if (isDoctor) 1 else 0
    }

    /**
     * spec is wrapped in commas, so ",$i," matches only whole ids: spec ",3,12," with 2 finds
     * nothing.
     */
    fun containsSpecializations(specList: List<Int>): Boolean {
        for (i in specList) {
            if (spec.contains(",$i,")) return true
        }
        return false
    }

    fun parseServerInfo(data: ByteArray) {
        // offset is a one-element array, a holder a callee can update, and the same array is
        // reused across all ten reads in order, so the field order here is fixed.
        val offset = intArrayOf(0)
        val d1 = Tools.getField(data, offset)
        val d2 = Tools.getField(data, offset)
        val d3 = Tools.getField(data, offset)
        val d4 = Tools.getField(data, offset)
        val d5 = Tools.getField(data, offset)
        val d6 = Tools.getField(data, offset)
        val d7 = Tools.getField(data, offset)
        val d8 = Tools.getField(data, offset)
        val d9 = Tools.getField(data, offset)
        val d10 = Tools.getField(data, offset)
        token = String(d1)
        licenceMsg = String(d2)
        isDoctor = String(d3) == "1"
        // parseInt throws NumberFormatException if the field is not a plain integer.
        sponsorId = Integer.parseInt(String(d4))
        tokenValid = String(d5)
        licenceValid = String(d6)
        cumulativeLicenceValid = String(d7)
        // The last replace hits every "do" left in the text, so "a do b" becomes "a - b".
        licenseDescr = String(d8).replace("od daty aktywacji tj ", "").replace("Licencja tymczasowa ważna do ", "")
            .replace("do", "-")
        licenceSponsors = String(d9)
        // Runs after isDoctor is set, because the normalization depends on it.
        spec = prepareSpecString(String(d10), isDoctor)
    }

    fun isLicenseValid(): Boolean {
        return Date().before(Date(getLicenseExpirationTime()))
    }

    fun getLicenseExpirationTime(): Long {
        // Seconds to milliseconds; toLong throws on an empty or non-numeric licenceValid.
        return this.licenceValid.toLong() * 1000
    }

    private fun prepareSpecString(spec: String, isDoctor: Boolean): String {
        return when {
            // Examples: empty gives ",0," for a doctor and ",900," otherwise; non-doctor "5,"
            // gives ",900,5," unsorted; doctor "12,3" gives ",3,12,".
            spec.isEmpty() -> if (isDoctor) ",0," else ",900,"
            !isDoctor -> ",900,$spec"
            else -> spec.split(",")
                .filter { it.isNotEmpty() }
                .map { it.toInt() }
                .sorted()
                .joinToString(separator = ",", prefix = ",", postfix = ",")
        }
    }

    override fun toString(): String {
        // Date fields go through getProperDate, so empty values print as the epoch.
        return "token: " + this.token + "\n" +
                "msg: " + this.licenceMsg + "\n" +
                "login: " + this.login + "\n" +
                "doctor: " + this.isDoctor + "\n" +
                "sponsor: " + this.sponsorId + "\n" +
                "token valid: " + BannerApi.getFormatter().format(getProperDate(this.tokenValid)) + "\n" +
                "license valid: " + BannerApi.getFormatter().format(getProperDate(this.licenceValid)) + "\n" +
                "cumulative license valid: " + BannerApi.getFormatter().format(getProperDate(this.cumulativeLicenceValid)) + "\n" +
                "license descr: " + this.licenseDescr + "\n" +
                "license sponsors: " + this.licenceSponsors + "\n" +
                "specs: " + this.spec + "\n"
    }

    companion object {

        // Server dates are given in seconds; empty means epoch
        fun getProperDate(zaworaDate: String): Date {
            if (zaworaDate.isEmpty()) {
                return Date(0)
            }
            return Date(zaworaDate.toLong() * 1000)
        }

        operator fun get(module: String): LegacyServerInfo? {
            // Returns the first stored record whose module matches, or null when none does.
            return AppData.legacyServer
                .map { Gson().fromJson(it, LegacyServerInfo::class.java) }
                .firstOrNull { it.module == module }
        }
        fun get(): LegacyServerInfo? {
            // Only the first stored record is considered.
            val serverString = AppData.legacyServer.firstOrNull() ?: return null
            return Gson().fromJson(serverString, LegacyServerInfo::class.java)
        }

        fun getAll() : List<LegacyServerInfo> {
            val arrayList = arrayListOf<LegacyServerInfo>()
            AppData.legacyServer.forEach {
                val x : LegacyServerInfo = Gson().fromJson(it, LegacyServerInfo::class.java)
                arrayList.add(x)
            }
            return arrayList
        }

        fun isDoctor(): Boolean {
            // True if any stored record is a doctor.
            return AppData.legacyServer
                .map { Gson().fromJson(it, LegacyServerInfo::class.java) }
                .any { it.isDoctor }
        }



        fun remove(module : String) {
            var oldServer =""
            // Scanning to the end keeps the last matching string; an empty oldServer means no
            // match, so nothing is removed.
            AppData.legacyServer.forEach {
                if (Gson().fromJson(it, LegacyServerInfo::class.java).module == module)
                    oldServer = it
            }
            if (oldServer.isNotEmpty())
                AppData.legacyServer.remove(oldServer)

        }



    }

}
