/*
 * Extracts a gzip or zip archive on disk and returns the paths of the files it wrote. unpack moves
 * the work onto the IO dispatcher, and unpackFiles picks the format from forcedType or else from
 * the path's extension. Any other format yields an empty list and leaves the file in place. Each
 * extractor deletes the archive only once extraction finishes without an exception.
 */
package pl.mp.library.appbase.network

import android.content.Context
import com.google.android.gms.common.util.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

class UnpackTask(
	val context: Context,
	val file: String,
	val forcedType: String = ""
) {

	suspend fun unpack(): List<String> = coroutineScope {
		 return@coroutineScope withContext(Dispatchers.IO) {
			 unpackFiles(file)
		 }
	}

	private fun unpackFiles(packedFile: String): List<String> {
		// The extension is lowercased, so "data.ZIP" is handled as "zip"; a path with no dot
		// yields the whole path, which matches no case.
		val fileType: String = (if (forcedType.isNotEmpty()) forcedType else packedFile.lowercase().substringAfterLast("."))
		return when(fileType) {
			"gz" -> unGzip(packedFile)
			"zip" -> unzip(packedFile, context)
			else -> listOf()
		}
	}

	/**
	 * Entries are written under the app cache directory by entry name, not beside the archive, and
	 * an existing file with the same name is overwritten.
	 */
	private fun unzip(path: String, context: Context): List<String> {
		Timber.d("Extracting zip")
		val arrayList = arrayListOf<String>()
		val zipFile = ZipFile(path)
		val entriesEnumeration = zipFile.entries()

		try {
			while (entriesEnumeration.hasMoreElements()) {
				val entry = entriesEnumeration.nextElement()
				val zipEntry = zipFile.getEntry(entry.name)

				if (zipEntry != null) {
					val unzippedFile = File(context.cacheDir, entry.name)

					// Reject entries that would be written outside the cache directory
					if (!unzippedFile.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) {
						throw SecurityException("Zip security exception")
					}

					// Folder entries only create their folder; a file's parent folders are created first.
					if (zipEntry.isDirectory) {
						unzippedFile.mkdirs()
						continue
					}
					unzippedFile.parentFile?.mkdirs()

					FileOutputStream(unzippedFile).use { stream ->
						IOUtils.copyStream(zipFile.getInputStream(zipEntry), stream)
					}
					arrayList.add(unzippedFile.absolutePath)
				}
			}
		} finally {
			zipFile.close()
		}
		// Reached only when no entry threw, so a failed or rejected archive stays on disk.
		File(path).delete()
		Timber.d("Extracted ${arrayList.size} files")
		return arrayList
	}

	private fun unGzip(path: String): List<String> {
		Timber.d("Extracting gzip")
		val packedFile = File(path)
		// Drops only the last extension: "/d/base.db.gz" becomes "/d/base.db".
		val unpackedFilePath = packedFile.canonicalPath.substringBeforeLast(".")

		GZIPInputStream(packedFile.inputStream(), 8192).use { inputStream ->
			FileOutputStream(unpackedFilePath).use { outputStream ->
				inputStream.copyTo(outputStream)
			}
		}

		packedFile.delete()
		return listOf(unpackedFilePath)
	}

}
