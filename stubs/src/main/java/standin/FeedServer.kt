// Stand-in for the portal's feed server (https://www.portal.example/feed/getMobileFeed/, the base
// that ApiFeed.FEED_LINK names). A plain local HTTP server: GET <base><path> answers the JSON list
// of feed items kept for that path in resources standin/feeds/<path>.json ("{base}" in the data
// becomes this server's base URL), GET <base>thumbs/<file> serves a thumbnail, and anything else
// answers 404. start() binds a free local port and returns the base URL; stop() ends the server.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object FeedServer {

    private var server: HttpServer? = null

    @JvmStatic
    @Synchronized
    fun start(): String {
        stop()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${s.address.port}/"
        s.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val json = !path.startsWith("thumbs/")
            val data = if (ex.requestMethod != "GET") null
            else FeedServer::class.java.getResourceAsStream("/standin/feeds/$path" + if (json) ".json" else "")?.use { it.readBytes() }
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
