package pl.mp.library.appbase.network

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.liulishuo.okdownload.DownloadTask as OkDownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import pl.mp.library.appbase.R
import timber.log.Timber
import java.io.IOException

class DownloadTask(
    context: Context,
    val url: String?,
    private val forceDownload: Boolean = false
) : MpTask(context) {
    /**
     * Suspends the caller while the download runs on the IO dispatcher, and returns the downloaded
     * file's absolute path, or null when there is no URL. A download that does not complete throws
     * its cause.
     */
    suspend fun start() = coroutineScope {
        withContext(Dispatchers.IO) {
            startTask()
        }
    }

    /**
     * Blocks until the download ends, because execute runs synchronously, so it must stay off the
     * main thread.
     */
    private fun startTask(): String? {
        FirebaseCrashlytics.getInstance().log("Url: $url")
        // With no URL there is nothing to fetch. The UI still gets an END title and a toast so it
        // can finish, and the caller gets null.
        if (url.isNullOrEmpty()) {
            sendProgressTitle(END)
            sendToast(context.getString(R.string.everything_is_updated))
            return null
        }
        // Unless forceDownload is set, a file already fully downloaded to the cache is not
        // fetched again. Progress callbacks are throttled to at most one per second, and run on
        // this thread, so taskEnd has run when execute returns.
        var failure: Exception? = null
        val task = OkDownloadTask.Builder(url, context.cacheDir)
            .setConnectionCount(1)
            .setPriority(100)
            .setMinIntervalMillisCallbackProcess(1000)
            .setPassIfAlreadyCompleted(!forceDownload)
            .setAutoCallbackToUIThread(false)
            .build()
        task.execute(object : DownloadListener1() {
            override fun taskStart(task: OkDownloadTask, model: Listener1Assist.Listener1Model) {
                Timber.i("Start: ${task.url}")
            }

            override fun taskEnd(
                task: OkDownloadTask,
                cause: EndCause,
                realCause: Exception?,
                model: Listener1Assist.Listener1Model
            ) {
                if (cause != EndCause.COMPLETED) failure = realCause ?: IOException("Download ended: ${cause.name}")
                when (cause) {
                    EndCause.ERROR -> {
                        Timber.e(realCause)
                        FirebaseCrashlytics.getInstance()
                            .log("Download error: ${realCause?.message}")
                    }
                    else -> Timber.i("End: ${cause.name}")
                }
            }

            override fun progress(task: OkDownloadTask, currentOffset: Long, totalLength: Long) {
                val filename = task.filename
                // Percent of bytes received, for example 512 of 2048 gives 25, which is then sent
                // as progress 25 of max 100; an unknown length (0 or -1) gives 0.
                val currentProgress = if (totalLength > 0) currentOffset * 100 / totalLength else 0
                Timber.d("$filename $currentProgress%")
                sendProgressTitle(DOWNLOADING)
                sendProgress(100, currentProgress.toInt())
            }

            override fun connected(
                task: OkDownloadTask,
                blockCount: Int,
                currentOffset: Long,
                totalLength: Long
            ) {
                Timber.i("Connected")
            }

            override fun retry(task: OkDownloadTask, cause: ResumeFailedCause) {
                Timber.w(cause.name)
            }
        })
        // This runs after execute returns, so the path is read once the download has ended.
        failure?.let { throw it }
        return task.file?.absolutePath
    }
}
