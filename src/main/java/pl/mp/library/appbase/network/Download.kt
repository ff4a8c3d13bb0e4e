package pl.mp.library.appbase.network

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.mp.library.appbase.R
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object Download {
    const val UPDATE_BROADCAST = "pl.mp.bribenex.NetworkService.BROADCAST"
    const val UPDATE_PROGRESS = "pl.mp.bribenex.NetworkService.BROADCAST_PROGRESS"

    const val DATA_PROGRESS = "data_progress"
    const val DATA_MAX = "data_max"
    const val DATA_TEXT = "data_text"
    const val DATA_STATUS = "data_status"

    /**
     * Download a gzip file to the files dir and decompress it next to the download.
     *
     * @param urlString url address of the gzip file
     * @return path of the decompressed file
     */
    fun downloadGz(ctx: Context, urlString: String): String {
        val temp = downloadFile(ctx, urlString)
        // Drops the last extension, so "data.db.gz" becomes "data.db" in the same folder; a name
        // without a dot keeps its path up to the last dot anywhere in it.
        val unzipName = temp.canonicalPath.substringBeforeLast(".")
        GZIPInputStream(FileInputStream(temp), 8192).use { inp ->
            FileOutputStream(unzipName).use { os -> inp.copyTo(os) }
        }
        // The download is kept when decompression throws, since this line runs only on success.
        temp.delete() // remove temp file
        return unzipName
    }

    private fun downloadFile(ctx: Context, downloadUrl: String): File {
        val url = URL(downloadUrl)
        // The file is named after the last URL path segment, so two URLs ending in the same name
        // overwrite each other in filesDir.
        val name = File(url.path).name
        val urlConnection = url.openConnection()
        urlConnection.connect()
        val temp = File(ctx.filesDir, name)
        BufferedInputStream(urlConnection.getInputStream(), 8192).use { inp ->
            FileOutputStream(temp).use { out -> inp.copyTo(out) }
        }
        return temp
    }

    /**
     * Download a zip file to the files dir and extract it into a folder next to the download.
     *
     * @param downloadUrl url address of the zip file
     * @return path of the folder with extracted files
     */
    fun downloadZip(ctx: Context, downloadUrl: String): String {
        val temp = downloadFile(ctx, downloadUrl)
        val zip = ZipFile(temp)
        sendProgressBroadcast(ctx, 0, zip.size(), R.string.extracting_file)
        // Only the first ".zip" match is cut, and the dot matches any character, so the folder
        // name depends on where that match falls in the canonical path.
        val targetDir = Regex(".zip").replaceFirst(temp.canonicalPath, "")
        File(targetDir).mkdirs() // create folder
        var counter = 0
        val entries = zip.entries()
        try {
            while (entries.hasMoreElements()) {
                with(entries.nextElement()) {
                    unzipEntry(zip, this, targetDir)
                    counter++
                    sendProgressBroadcast(ctx, counter, zip.size(), 0)
                }
            }
        } finally {
            zip.close()
            temp.delete() // remove temp zip
        }
        return targetDir
    }

    private fun unzipEntry(zipFile: ZipFile, entry: ZipEntry, outputDir: String) {
        val outputFile = File(outputDir, entry.name)
        val basePath = File(outputDir).canonicalPath + File.separator
        // Entries whose names climb out of the target folder, such as "../x", resolve outside
        // basePath and abort the whole extraction; the trailing separator stops a sibling like
        // "dir2" from passing as "dir".
        if (!outputFile.canonicalPath.startsWith(basePath)) {
            throw IOException("Zip file error")
        }
        // Folder entries only create their folder; a file's parent folders are created first.
        if (entry.isDirectory) {
            outputFile.mkdirs()
            return
        }
        outputFile.parentFile?.mkdirs()
        val inp = BufferedInputStream(zipFile.getInputStream(entry))
        try { // using BufferedInputStream and BufferedOutputStream to decrease the time
            inp.use { i ->
                BufferedOutputStream(FileOutputStream(outputFile)).use { o ->
                    i.copyTo(o)
                }
            }
        } catch (e: Exception) {
            // A failed copy is logged and ends the extraction, since the file is partial or empty.
            Timber.e(e)
            throw e
        }
    }

    private fun sendProgressBroadcast(ctx: Context, progress: Int, max: Int, text: Int) {
        val progressIntent = Intent(UPDATE_PROGRESS)
            .putExtra(DATA_PROGRESS, progress)
            .putExtra(DATA_MAX, max)
            .putExtra(DATA_TEXT, text)
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(progressIntent)
    }

}
