// Base of the plain local stand-in servers FeedServer and BannerServer: GET <base><path> answers
// the resource standin/<folder>/<name of path> ("{base}" in a JSON file becomes this server's base
// URL; any other file is served as an image); anything else answers 404. start() binds a free
// local port and returns the base URL; stop() ends the server.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

open class ResourceServer(private val folder: String, private val resourceName: (path: String) -> String) {

    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        stop()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${s.address.port}/"
        s.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val name = resourceName(path)
            val json = name.endsWith(".json")
            val data = if (ex.requestMethod != "GET" || path.isEmpty()) null
            else ResourceServer::class.java.getResourceAsStream("/standin/$folder/$name")?.use { it.readBytes() }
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

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
