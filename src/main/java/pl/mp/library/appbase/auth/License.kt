/*
 * Data class pairing a cdkey with hwno and licsid; reqId, protVer and name have defaults.
 */
package pl.mp.library.appbase.auth

data class License(
  val reqId: String = "1",
  val protVer: String = "3",
  val cdkey: String,
  val name: String = "",
  val hwno: String,
  val licsid: String
)
