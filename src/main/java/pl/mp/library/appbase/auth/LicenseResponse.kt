/*
 * Models a license reply that is stored as Gson JSON strings in AppData.codeLicense. saveData
 * replaces the entry with the same licsid, and the companion get functions read entries back.
 */
package pl.mp.library.appbase.auth

import com.google.gson.Gson
import pl.mp.library.appbase.kotlin.AppData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LicenseResponse(
	val clientIp: String,
	var resCode: Int = -1,
	val createdDate: Long,
	var expirationDate: String?,
	val reqId: String,
	val protVer: String,
	val cdkey: String,
	var token: String,
	val name: String,
	val hwno: String,
	val licsid: String
) {

	/**
	 * Codes 0 and 27 both count as logged in; the default -1 does not.
	 */
	val isLoginOk: Boolean
		get() = resCode == 0 || resCode == 27

	/**
	 * A null expirationDate gives 0, so this is false; otherwise it stays true until the start of
	 * the expiration day.
	 */
	val isLicenseValid: Boolean
		get() = Date().before(Date(dateInMillis))

	val dateInMillis: Long
		get() = expirationDate?.let {
			SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it).time
		} ?: 0L

	// Replaces the stored entry with the same licsid (if any) by this one
	fun saveData() {
		AppData.codeLicense
			.map { Gson().fromJson(it, LicenseResponse::class.java) }
			.withIndex().findLast { it.value.licsid == licsid }?.index?.apply {
				if(this >= 0) {
					AppData.codeLicense.remove(AppData.codeLicense.elementAt(this))
				}
			}
		AppData.codeLicense.add(Gson().toJson(this))
	}

	companion object {
		/**
		 * Decodes each stored entry and returns the first whose licsid equals module, or null if
		 * none matches.
		 */
		fun get(module: String) = AppData.codeLicense
			.map { Gson().fromJson(it, LicenseResponse::class.java) }
			.find { it.licsid == module }

		fun get() = Gson().fromJson(AppData.codeLicense.firstOrNull(), LicenseResponse::class.java)
	}
}
