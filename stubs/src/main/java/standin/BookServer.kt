// Stand-in for the book update server (the real one is not reachable here). It serves the book
// 78 (scheme mcmastersae) as the app expects it: http://localhost/b78/update.xml
// (<book><update dbVersion dbURL imgsVersion imgsURL .../></book>), the zipped book database named
// there, and the book's images under http://localhost/b78/images/. It listens on port 80 of
// 127.0.0.1: BookInfo.findIdInUrl takes the book id from the first digits of the URL, so no port
// number may stand before it. The database is built at run time with android.database.sqlite from
// the SQL text in resources standin/book/ (schema.sql: the committed BookDatabase_Impl schema,
// version 3; data.sql: a small book), so the server runs inside the app's (Robolectric) JVM. The
// image is a small JPEG drawn at start. publish() puts out a new dbVersion; with failing set, the
// database file answers HTTP 500; with chunked set, files are sent whole with no content length.
package standin

import android.database.sqlite.SQLiteDatabase
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object BookServer {
    const val BOOK_ID = 78
    const val BASE_URL = "http://localhost/b$BOOK_ID/"
    const val UPDATE_URL = BASE_URL + "update.xml"
    const val IMAGES_URL = BASE_URL + "images/"

    /** The images the book names (Image.getImageUrl: imgsURL + code + ".jpg"). */
    val IMAGES = listOf("fig1.jpg")

    @Volatile
    var dbVersion = 1
        private set

    @Volatile
    var minAppVersion = 0
        private set

    /** When set, the database file answers HTTP 500. */
    @Volatile
    var failing = false

    /** When set, files are sent whole and chunked, with no content length, as from a streaming server. */
    @Volatile
    var chunked = false

    private var server: HttpServer? = null
    private var zip = ByteArray(0)
    private var jpeg = ByteArray(0)

    /** Starts the server (or resets a running one to version 1) and returns its update.xml URL. */
    @Synchronized
    fun start(): String {
        dbVersion = 1
        minAppVersion = 0
        failing = false
        chunked = false
        if (server != null) return UPDATE_URL
        zip = zipBook()
        jpeg = drawJpeg()
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val (code, body, type) = when {
                    path == "/b$BOOK_ID/update.xml" -> Triple(200, updateXml().toByteArray(), "text/xml")
                    path.startsWith("/b$BOOK_ID/book_data") && path.endsWith(".zip") ->
                        if (failing) Triple(500, "Internal Server Error".toByteArray(), "text/plain")
                        else Triple(200, zip, "application/zip")
                    path.removePrefix("/b$BOOK_ID/images/") in IMAGES -> Triple(200, jpeg, "image/jpeg")
                    else -> Triple(404, "Not Found".toByteArray(), "text/plain")
                }
                exchange.responseHeaders.add("Content-Type", type)
                exchange.responseHeaders.add("Accept-Ranges", "bytes")
                // A range request ("bytes=a-b" or "bytes=a-") gets that part, as from a static file server
                val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range") ?: "")
                val part = if (code == 200 && range != null && !chunked && range.groupValues[1].toInt() < body.size) {
                    val first = range.groupValues[1].toInt()
                    val last = range.groupValues[2].toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
                    exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
                    body.copyOfRange(first, last + 1)
                } else body
                if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Length", "${part.size}")
                    exchange.sendResponseHeaders(if (part !== body) 206 else code, -1)
                } else {
                    exchange.sendResponseHeaders(if (part !== body) 206 else code, if (chunked) 0 else part.size.toLong())
                    exchange.responseBody.use { it.write(part) }
                }
                exchange.close()
            }
            start()
        }
        return UPDATE_URL
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Puts out a new version of the book, which needs at least the given app version. */
    fun publish(dbVersion: Int, minAppVersion: Int = 0) {
        this.minAppVersion = minAppVersion
        this.dbVersion = dbVersion
    }

    fun updateXml() = """<?xml version="1.0" encoding="utf-8"?>
<book><update dbVersion="$dbVersion" dbURL="${BASE_URL}book_data$dbVersion.zip" imgsVersion="1" imgsURL="$IMAGES_URL" minAppVersionAndroid="$minAppVersion" bookYear="2024" contentUpdated="2024-05-01" imagesUpdated="2024-05-01"/></book>
"""

    /** Writes the book database (schema.sql then data.sql) to file. */
    fun buildDatabase(file: File) {
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            (statements("schema.sql") + statements("data.sql")).forEach { db.execSQL(it) }
        } finally {
            db.close()
        }
    }

    private fun zipBook(): ByteArray {
        val file = File.createTempFile("b$BOOK_ID", ".db")
        buildDatabase(file)
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("b$BOOK_ID.db"))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        file.delete()
        return out.toByteArray()
    }

    private fun drawJpeg(): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0x8B, 0x1A, 0x1A)
            fillRect(0, 0, 64, 48)
            color = Color.WHITE
            fillOval(16, 8, 32, 32)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** The SQL statements of a resource: split at semicolons outside quotes, comment lines left out. */
    private fun statements(name: String): List<String> {
        val text = BookServer::class.java.getResourceAsStream("/standin/book/$name")!!
            .bufferedReader().readLines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
        val result = ArrayList<String>()
        val current = StringBuilder()
        var quoted = false
        for (c in text) {
            if (c == '\'') quoted = !quoted
            if (c == ';' && !quoted) {
                current.toString().trim().takeIf { it.isNotEmpty() }?.let { result.add(it) }
                current.clear()
            } else current.append(c)
        }
        return result
    }
}
