// Stand-in for the publisher's licence server (its address is not known), the one both
// pl.mp.library.appbase LicensesApi interfaces call: network.licence (GET trial/{productId},
// POST trial, POST licence; POST bodies come as {"payload": IV + AES}) and auth (POST activate,
// POST info). A licence service: plain, on a free local port. It grants nothing: the trial
// configuration and code info are refused with HTTP 403, trial requests and subscription reports get
// a licence of 0 days, and a code activation gets the code's own refusal code 2 (invalid code).
// It keeps each call it receives (method, path, body) for whoever started it.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object LicenceServer {

    data class Call(val method: String, val path: String, val body: String)

    private var server: HttpServer? = null

    /** The calls received since start. */
    val calls = CopyOnWriteArrayList<Call>()

    /** Starts on a free local port; returns the base URL both LicensesApi.LICENSES_URL settings take. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        stop()
        calls.clear()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trimStart('/')
            calls += Call(exchange.requestMethod, path, exchange.requestBody.readBytes().decodeToString())
            val (code, json) = when {
                exchange.requestMethod != "POST" -> 403 to """{"message":"trial configuration refused"}"""
                path.endsWith("activate") -> 200 to """{"resCode":2}"""
                path.endsWith("trial") || path.endsWith("licence") -> 200 to """{"daysToEndLicenseActive":0}"""
                else -> 403 to """{"message":"licence refused"}"""
            }
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
