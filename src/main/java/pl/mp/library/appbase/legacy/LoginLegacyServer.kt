/*
 * Logs a user in to an update web service by posting a hand-built binary request and checking the
 * binary reply, then keeps one JSON entry per module in AppData. login() builds the bytes with
 * prepareAuthorisationRequest and posts them through postData, which hands the reply stream to
 * processResponse. On success, saveData replaces the stored entry for that module. refreshAll
 * repeats login() for every stored module at most once an hour unless forced, and UPDATE_URL is
 * shared mutable state read on each post.
 */
package pl.mp.library.appbase.legacy

import android.content.Context
import android.os.Bundle
import com.chibatching.kotpref.blockingBulk
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import pl.mp.library.appbase.LocaleManager
import pl.mp.library.appbase.R
import pl.mp.library.appbase.kotlin.AppData
import timber.log.Timber

class LoginLegacyServer(private val ctx: Context, private val login: String,
                        private val pass: String = "",
                        private val moduleId: String,
                        private val appCode: String = "PHONE") {

	/**
	 * Returns a wrapper Bundle holding the parsed reply under PARAM_RESPONSE, and saves the login
	 * data only when that reply has PARAM_SUCCESS true. refreshAll calls this with an empty
	 * password, so that request carries the stored token instead.
	 */
	fun login(): Bundle {

		//region serialize request from parameters
		val postData = prepareAuthorisationRequest(UpdateAuthRequest(ctx, login, pass, this.token, this.moduleId, appCode))
		//endregion

		//region post data
		val bundle = this.postData(postData)
		//endregion

		//region save login data on success
		val result = Bundle()
		result.putBundle(PARAM_RESPONSE, bundle)
		if (bundle.containsKey(PARAM_SUCCESS) && bundle.getBoolean(PARAM_SUCCESS)) {
			Timber.i("Logged in: " + this.moduleId)
			saveData(bundle.getSerializable(PARAM_LOGIN_DATA) as LegacyServerInfo)
		}
		//endregion

		return result
	}

	/**
	 * Empty when no entry is stored for this module, in which case the token field of the request
	 * is written empty.
	 */
	private val token: String
		get() {
			val info = LegacyServerInfo.get(this.moduleId)
			return info?.token ?: ""
		}


	companion object {

		const val ERR_NO_TOKEN = "19"

		/**
		 * Update every hour
		 */
		fun refreshAll(context: Context, forced: Boolean = false) {
			//Update every hour
			if (!forced && Date().time - AppData.serverLastCheck < TimeUnit.HOURS.toMillis(1)) {
				// For example, a last check 30 minutes ago gives 1,800,000 ms, which is under
				// 3,600,000, so nothing is refreshed.
				return
			}
			// Each successful login() saves its result through saveData. The timestamp below is
			// updated even when some logins fail.
			AppData.legacyServer.map { Gson().fromJson(it, LegacyServerInfo::class.java) }.onEach {
				Timber.i("Refreshing token for: " + it.module)
				LoginLegacyServer(context, it.login, moduleId = it.module).login()
			}
			AppData.serverLastCheck = Date().time
		}


		fun saveData(data: LegacyServerInfo) {
			// Every existing entry with the same module is dropped first, so repeated saves keep
			// one entry per module. Saving "15" into [16, 34] gives [15, 16, 34], while saving
			// "16" into [16, 34] gives [34, 16].
			val servers = AppData.legacyServer.mapNotNull { Gson().fromJson(it, LegacyServerInfo::class.java) }.filter { it.module != data.module }.toMutableList()
			if (data.module == SERVER_MODULE_DRUGS) { //put drugs on top of list
				servers.add(0, data)
			} else {
				servers.add(data)
			}

			// Clearing and refilling happen in one bulk edit, so the list is written as a whole.
			AppData.blockingBulk {
				legacyServer.clear()
				legacyServer.addAll(servers.map { Gson().toJson(it) })
			}

			Timber.d("Saved:\n$data")
		}


		/**
		 * The update web service; a setting, to be set before login() when another server is used.
		 */
		var UPDATE_URL = "https://update.publisher.example/webService1/updateService"

		const val TOKEN_PREF = "legacy_token_"

		const val PARAM_RESPONSE = "drugs_data"
		const val PARAM_DRUGS_SUCCESS = "drugs_success"
		const val PARAM_BOOK = "book_data"
		const val PARAM_BOOK_SUCCESS = "book_success"
		const val PARAM_SUCCESS = "success"
		const val PARAM_MSG = "msg"
		const val PARAM_CODE = "code"
		const val PARAM_LOGIN_DATA = "loginData"

		const val SERVER_MODULE_DRUGS = "15"
		const val SERVER_MODULE_SZCZEKLIK_PL = "16"
		const val SERVER_MODULE_SZCZEKLIK_ES = "34"
		const val SERVER_MODULE_MCM_SAE = "78"
		const val SERVER_MODULE_MCM_AUTHORS = "46"

		/**
		 * Maps the app language to a book module id. Any other language gives an empty string.
		 */
		fun getBookServerId(ctx: Context): String {
			return when (LocaleManager.getLanguage(ctx)) {
				"pl" -> SERVER_MODULE_SZCZEKLIK_PL
				"es" -> SERVER_MODULE_SZCZEKLIK_ES
				else -> ""
			}
		}
	}


	/**
	 * Posts data to update webservice
	 *
	 * @param data data to post
	 * @return bundle with field [PARAM_SUCCESS] and either the login data or an error message
	 */
	private fun postData(data: ByteArray): Bundle {
		var urlConnection: HttpURLConnection? = null
		try {
			// A new connection is opened on each call, using whatever UPDATE_URL holds at that
			// moment.
			urlConnection = URL(UPDATE_URL).openConnection() as HttpURLConnection
			urlConnection.requestMethod = "POST"
			urlConnection.doOutput = true
			urlConnection.doInput = true
			urlConnection.useCaches = false
			urlConnection.allowUserInteraction = false
			urlConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8")

			// Send the authorisation request to the server
			urlConnection.outputStream.use {
				it.write(data)
			}

			return urlConnection.inputStream.use {
				processResponse(it)
			}

		}
		catch (e: Exception) {
			// Any exception, including one thrown while parsing the reply, is reported as the
			// no-connection message.
			Timber.e(e, "Error during authorization request")
			return errorBundle(R.string.error_no_connection)
		}
		finally {
			// Runs on success and on failure alike.
			urlConnection?.disconnect()
		}
	}

	private fun processResponse(inputStream: InputStream): Bundle {
		var nRead: Int
		val bIn: ByteArray = ByteArray(8)
		nRead = inputStream.read(bIn)
		// The first two header bytes read as a little-endian 16-bit error code, used only on the
		// error path.
		val err = bIn[1].toInt() and 0xff shl 8 or (bIn[0].toInt() and 0xff)
		val response_len = Tools.byteArrayToIntBinary(bIn, 0)
		val response_checksum = Tools.byteArrayToIntBinary(bIn, 4)
		val bOut = ByteArray(1024)
		// Both flag bits 0x1000000 and 0x2000000 must be set for the reply to count as a server
		// error.
		if (response_len and 0x3000000 == 0x3000000) {
			Timber.w("Zawora ERROR: $err")
			val error = errorBundle(Tools.getErrorForCode(err))
			error.putString(PARAM_CODE, "" + err)
			return error
		}
		else if (response_len and 0x40000000 == 0x40000000) {
			var len = 0
			// Reading stops at end of stream, on a zero-byte read, or once fewer than two bytes of
			// the 1024-byte buffer remain.
			while (inputStream.read(bOut, len, bOut.size - len).also { nRead = it } >= 0) {
				len += nRead
				if (len + 1 < bOut.size && nRead > 0)
					continue
				else
					break
			}
			// The CRC covers the 8 header bytes and the body without its last 4 bytes, which hold
			// the expected value.
			val crcInst = CRC()
			for (i in 0..7) {
				val b = bIn[i]
				crcInst.updateCRC(b)
			}
			for (i in 0 until len - 4) {
				val b = bOut[i]
				crcInst.updateCRC(b)
			}
			val csContent = Tools.byteArrayToIntBinary(bOut, len - 4)
			if (csContent != crcInst.finalCRC) {
				return errorBundle(R.string.error_bad_checksum)
			}
			val loginData = LegacyServerInfo()
			loginData.parseServerInfo(bOut)
			// Login and module come from this instance, not from the server reply.
			loginData.login = login
			loginData.module = moduleId
			val result = Bundle()
			result.putBoolean(PARAM_SUCCESS, true)
			result.putSerializable(PARAM_LOGIN_DATA, loginData)
			return result
		}
		else {
			return errorBundle(R.string.error_internal_error)
		}
	}

	/**
	 * The request is four ints (flag 0x40000000, 1, current time truncated to Int, 0), then text
	 * fields each followed by byte 2, then a closing int 0. An empty password or token still
	 * writes its separator, so every later field keeps its position.
	 */
	private fun prepareAuthorisationRequest(req: UpdateAuthRequest) = ByteArrayOutputStream().use {
		it.write(Tools.intBinaryToByteArray(0x40000000))
		it.write(Tools.intBinaryToByteArray(1))
		it.write(Tools.intBinaryToByteArray(Date().time.toInt()))
		it.write(Tools.intBinaryToByteArray(0))
		it.write("2".toByteArray())
		it.write(2)
		it.write(req.appCode.toByteArray())
		it.write(2)
		it.write("1".toByteArray())
		it.write(2)
		it.write(req.appVersion.toByteArray())
		it.write(2)
		it.write(req.login.toByteArray())
		it.write(2)
		if (req.pass.isNotEmpty()) {
			it.write(req.pass.toByteArray())
		}
		it.write(2)
		it.write(req.hw.toByteArray())
		it.write(2)
		it.write("1".toByteArray())
		it.write(2)
		it.write(req.device.toByteArray())
		it.write(2)
		it.write(req.screenSize.toByteArray())
		it.write(2)
		if (req.token.isNotEmpty()) {
			it.write(req.token.toByteArray())
		}
		it.write(2)
		it.write(req.licenceType.toByteArray())
		it.write(2)
		it.write(Tools.intBinaryToByteArray(0))
		it.close()
		it.toByteArray()
	}

	/**
	 * Stores a string resource id rather than text, so the caller must resolve it.
	 */
	private fun errorBundle(error: Int): Bundle {
		return Bundle().apply {
			putBoolean(PARAM_SUCCESS, false)
			putInt(PARAM_MSG, error)
		}
	}


}
