/*
 * Encrypts the body of every non-GET request before it is sent, and passes GET requests through
 * unchanged. The body is read as UTF-8 text and encrypted with CryptUtils under the constructor
 * key and a fresh random IV. The Base64 form of that IV is placed in front of the ciphertext, and
 * the combined text becomes the single field of a Payload JSON object. Any exception here or
 * further down the chain is turned into a synthetic HTTP/1.1 response with code 999 instead of
 * being thrown.
 */
package pl.mp.library.appbase.network.licence

import android.util.Base64
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.net.UnknownHostException

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http2.ConnectionShutdownException

import okio.Buffer

import pl.mp.library.appbase.custom.CryptUtils

import timber.log.Timber

class LicensesRequestInterceptor(val key: String, val iv: String) : Interceptor {

    @Throws(Exception::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return when (chain.request().method) {
                "GET" -> chain.proceed(chain.request())
                else -> {
                    val request = chain.request()

                    val buffer = Buffer()
                    // A request without a body writes nothing, so the text that gets encrypted is
                    // empty.
                    chain.request().body?.writeTo(buffer)
                    val json = buffer.readUtf8()
                    // A new random IV for each request, sent in front of the encrypted body
                    val requestIv = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
                    val cryptUtils = CryptUtils(key, requestIv)
                    // The IV goes first so the receiver can split it off before decrypting.
                    // Sixteen bytes in NO_WRAP Base64 always give 24 characters.
                    var text = requestIv

                    text += cryptUtils.encryptString(json)
                    val payload = Payload(text)

                    // The original content type is reused for the new body. It is null if the
                    // request had no body.
                    val body = payload.toString().toRequestBody(chain.request().body?.contentType())

                    chain.proceed(
                            request.newBuilder()
                                    .method(request.method, body)
                                    .build()
                    )
                }
            }
        }
        catch (e: Exception) {
            // The three connection failures get a fixed message. Any other exception uses its own
            // message, or else its class name, or else "Error".
            val message = when(e) {
                is SocketTimeoutException,
                is ConnectionShutdownException,
                is UnknownHostException -> {
                    Timber.w("Probably no internet connection")
                    "Probably no internet connection"
                }
                else -> {
                    e.printStackTrace()
                    e.message ?: (e::class.java).canonicalName ?: "Error"
                }
            }
            // Callers never see the exception, so they must check for code 999 to detect a
            // failure.
            return Response.Builder()
                    .request(chain.request())
                    .protocol(Protocol.HTTP_1_1)
                    .code(999)
                    .message(message)
                    .body("{$e}".toResponseBody())
                    .build()

        }
    }
}
