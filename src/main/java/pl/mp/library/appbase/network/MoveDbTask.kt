/*
 * Replaces an app database with another file on the IO dispatcher: it clears out the old database,
 * copies the source into its place, then deletes the source.
 */
package pl.mp.library.appbase.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File

class MoveDbTask(val context: Context, val file: String, val name: String) {

    suspend fun move() = coroutineScope {
        withContext(Dispatchers.IO) {
            val from = File(file)
            // delete current database if exists
            val to = File(context.getDatabasePath(name).canonicalPath)
            if (to.exists()) {
                val dir = context.getDatabasePath(name).parentFile
                // Prefix matching also clears companion files such as journal or WAL files, so
                // none are left beside the new copy.
                dir?.listFiles()
                    ?.filter { it.name.startsWith(name) }
                    ?.forEach {
                        it.delete()
                    }
            }

            from.copyTo(to)
            to.setReadable(true)
            to.setWritable(true)
            from.delete()
        }
    }
}
