// Stand-in for the banner server of the ad service (the address that remote config's app-config
// key gives as banners_url). A plain local HTTP server, no ad network: GET <base><file> answers the
// file kept in resources standin/banners/<file> (the banner JSON that BannerApi asks for, with
// "{base}" in it made this server's base URL, and the banner images under images/); anything else
// answers 404. start() binds a free local port and returns the base URL; stop() ends the server.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object BannerServer {

    private var server: HttpServer? = null

    @JvmStatic
    @Synchronized
    fun start(): String {
        stop()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${s.address.port}/"
        s.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val json = path.endsWith(".json")
            val data = if (ex.requestMethod != "GET" || path.isEmpty()) null
            else BannerServer::class.java.getResourceAsStream("/standin/banners/$path")?.use { it.readBytes() }
            if (data == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val body = if (json) String(data).replace("{base}", base).toByteArray() else data
                ex.responseHeaders.add("Content-Type", if (json) "application/json" else "image/png")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        s.start()
        server = s
        return base
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
