/*
 * Base for background tasks that report to the UI through local broadcasts: each send method posts
 * an Intent with the MP_DOWNLOAD_INTENT action, a TYPE extra naming the kind of message, and a
 * payload in MSG or in the progress extras. handleError maps common network and archive exceptions
 * to localized messages and reports each one both as an error and as a toast. Receivers must
 * register with the same LocalBroadcastManager to get these messages.
 */
package pl.mp.library.appbase.network

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.net.ConnectException
import java.net.ProtocolException
import java.net.UnknownHostException
import java.util.zip.ZipException
import kotlin.io.NoSuchFileException
import pl.mp.library.appbase.R
import timber.log.Timber

abstract class MpTask(val context: Context) {
    fun sendProgressError(msg: String) {
        val intent = Intent(MP_DOWNLOAD_INTENT)
        intent.putExtra(TYPE, ERROR)
        intent.putExtra(MSG, msg)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendProgressTitle(msg: String) {
        val intent = Intent(MP_DOWNLOAD_INTENT)
        intent.putExtra(TYPE, TITLE)
        intent.putExtra(MSG, msg)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendToast(msg: String) {
        val intent = Intent(MP_DOWNLOAD_INTENT)
        intent.putExtra(TYPE, TOAST)
        intent.putExtra(MSG, msg)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendProgress(max: Int, progress: Int) {
        val intent = Intent(MP_DOWNLOAD_INTENT)
        intent.putExtra(TYPE, PROGRESS)
        // A max of 0 sends a bare PROGRESS message with no text or percent, which avoids a
        // division by zero; otherwise progress 25 of max 100 gives the text "25 / 100" and percent
        // 25.
        if (max != 0) {
            intent.putExtra(PROGRESS_TEXT, "$progress / $max")
            intent.putExtra(PROGRESS, progress * 100 / max)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun handleError(e: Exception) {
        Timber.e(e)
        val messageResId: Int = when (e) {
            is ProtocolException -> R.string.error_connection_lost
            is ZipException -> R.string.error_connection_lost
            is NoSuchFileException -> R.string.error_connection_lost
            is ConnectException -> R.string.error_no_internet_connection
            is UnknownHostException -> R.string.error_no_internet_connection
            else -> 0
        }
        // Exceptions with no mapped message fall back to their own message, or to an empty string
        // when they have none.
        val message = if (messageResId > 0) {
            context.getString(messageResId)
        } else {
            e.message.orEmpty()
        }
        sendProgressError(message)
        sendToast(message)
    }

    companion object {
        const val MP_DOWNLOAD_INTENT = "mp-download-progress"
        const val UNPACK = "UNPACK"
        const val DOWNLOADING = "DOWNLOADING"
        const val PROCESSING = "PROCESSING"
        const val END = "END"
        const val ERROR = "ERROR"
        const val CHECKING = "CHECKING"
        const val FORCED = "FORCED"
        const val TITLE = "TYPE"
        const val PROGRESS = "PROGRESS"
        const val PROGRESS_TEXT = "PROGRESS_TEXT"
        const val MSG = "MSG"
        const val TYPE = "TYPE"
        const val TOAST = "TOAST"
    }
}
