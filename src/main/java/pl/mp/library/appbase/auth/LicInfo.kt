/*
 * Open base class holding a licsid and hwno, which LicInfoResponse extends.
 */
package pl.mp.library.appbase.auth

open class LicInfo(
  val licsid: String,
  val hwno: String
)
