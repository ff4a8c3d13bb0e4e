/*
 * Extends LicInfo with a request time, an expiration date string and a result code.
 */
package pl.mp.library.appbase.auth

class LicInfoResponse(
  val requestDateTime: Long,
  val expirationDate: String,
  val resCode: Int,
  licsid: String,
  hwno: String
) : LicInfo(licsid, hwno)
