// Stand-in for the publisher's legacy update service (webService1/updateService), where
// LoginLegacyServer signs a user in. A sign-in service: plain, on a free local port. It reads the
// binary request as LoginLegacyServer writes it (four little-endian ints: 0x40000000, 1, time, 0;
// then text fields each ended by byte 2: "2", app code, "1", app version, login, password, hardware
// id, "1", device, screen size, token, module; then an int 0) and always refuses: it answers with
// an error header, the little-endian int 0x03000000 | code followed by the CRC-32 of those four
// bytes. The code is 20 (wrong login) for a sign-in with a password, 19 (no token) for a token
// refresh without one, 17 (wrong request) for a request it cannot read. It keeps the text fields
// of each request for whoever started it.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32

object LegacyLoginServer {

    const val ERR_WRONG_REQUEST = 17
    const val ERR_NO_TOKEN = 19
    const val ERR_LOGIN = 20

    private const val CMD_AUTH = 0x40000000
    private const val CMD_ERROR = 0x03000000
    private const val FIELDS = 12

    private var server: HttpServer? = null

    /** The text fields of each request received since start, in the order above. */
    val requests = CopyOnWriteArrayList<List<String>>()

    /** Starts on a free local port; returns the URL that LoginLegacyServer.UPDATE_URL takes. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        stop()
        requests.clear()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val fields = if (body.size < 20) emptyList() else
                body.copyOfRange(16, body.size - 4).decodeToString().split('\u0002').dropLast(1)
            val code = when {
                body.size < 20 || int(body, 0) != CMD_AUTH || fields.size != FIELDS -> ERR_WRONG_REQUEST
                fields[5].isEmpty() -> ERR_NO_TOKEN
                else -> ERR_LOGIN
            }
            requests += fields
            val header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(CMD_ERROR or code).array()
            val crc = CRC32().apply { update(header) }.value.toInt()
            val reply = header + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/webService1/updateService"
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun int(bytes: ByteArray, offset: Int) =
        ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
}
