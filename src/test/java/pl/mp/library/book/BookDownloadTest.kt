/*
 * Tests getting and updating the book against the local BookServer. It covers BookActivity's
 * download dialog, MenuActivity's book tab and update item, BookWorker runs in WorkManager, and
 * DownloadTask, Download.downloadZip and UnpackTask called directly. startServer readies the state
 * the app expects at startup and publishes the server's update URL through the remote config
 * before AppConfig reads it. Work runs on other threads, so every check goes through waitFor,
 * which polls while idling the main looper. stopServer closes the book database and AppDb so the
 * next test opens them afresh.
 */
package pl.mp.library.book

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.liulishuo.okdownload.OkDownloadProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import com.bribenex.mcmtextbook.McmPref
import com.bribenex.mcmtextbook.MenuActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.library.appbase.local.AppDb
import pl.mp.library.appbase.network.Download
import pl.mp.library.appbase.network.DownloadFragment
import pl.mp.library.appbase.network.DownloadTask
import pl.mp.library.appbase.network.MpTask
import pl.mp.library.appbase.network.UnpackTask
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.network.BookWorker
import pl.mp.library.book.room.BookDatabase
import standin.BookServer
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BookDownloadTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use asks WorkManager for the instance set up in startServer.
     */
    private val workManager get() = WorkManager.getInstance(context)

    @Before
    fun startServer() {
        // Kotpref keeps a string set in memory from the test before
        BookPref.bookCollection.clear()
        // Android creates OkDownload's provider when the app starts; Robolectric leaves manifest providers to the test
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "pl.mp.mcmaster.com.liulishuo.okdownload")
        // WorkManager on its own threads, as on a device; the device has free storage
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        ShadowStatFs.registerStats(context.cacheDir, 100_000, 100_000, 100_000)
        val updateUrl = BookServer.start()
        // The remote config's server lists the book; the app reads it through AppConfig after a fetch
        FirebaseRemoteConfig.setServerValues(mapOf(context.getString(R.string.firebase_app_config_name) to
            """{"books_list":["$updateUrl"],"banners_url":""}"""))
        // The main looper is idled so the fetch has completed before changeAppConfig reads the
        // values.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        shadowOf(Looper.getMainLooper()).idle()
        AppConfig.changeAppConfig(context)
    }

    @After
    fun stopServer() {
        BookServer.stop()
        BookDatabase.closeBook()
        AppDb.destroyInstance()
    }

    /**
     * 600 rounds of 50 ms add up to about 30 seconds. Each round first runs pending main-looper
     * work, because results are posted there.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Runs the book work as MenuActivity's update item does and returns its end. */
    private fun runUpdate(): WorkInfo {
        // Ids of work that already exists are noted, so the wait below picks the run started by
        // this call and not an earlier one with the same tag.
        val before = workManager.getWorkInfosByTag(BookWorker::class.java.name).get().map { it.id }
        BookWorker.runUpdate(context)
        var info: WorkInfo? = null
        waitFor {
            info = workManager.getWorkInfosByTag(BookWorker::class.java.name).get().firstOrNull { it.id !in before }
            // isFinished covers SUCCEEDED, FAILED and CANCELLED, so a failed run is returned too
            // and the caller checks its state.
            info?.state?.isFinished == true
        }
        return info!!
    }

    /**
     * onActivity runs the block on the main thread, and the result is carried out through a local.
     * The !! fails if the block returned null.
     */
    private fun <T> ActivityScenario<BookActivity>.withActivity(block: BookActivity.() -> T): T {
        var result: T? = null
        onActivity { result = it.block() }
        return result!!
    }

    /**
     * single() requires exactly one stored book.
     */
    private fun storedBook() = BookInfo().fromString(BookPref.bookCollection.single())

    /** Opens BookActivity with no book and takes "download" in its dialog; notes the download screen after each broadcast. */
    private fun downloadFromBookActivity(seen: MutableList<String>): ActivityScenario<BookActivity> {
        val scenario = ActivityScenario.launch(BookActivity::class.java)
        // BookActivity with no book opens an AlertDialog offering the download.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        scenario.onActivity { activity ->
            LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // read after the download screen's own receiver has run
                    Handler(Looper.getMainLooper()).post {
                        // Only broadcasts that arrive while a DownloadFragment has a view are
                        // noted. Each entry is that screen's title, plus " [retry]" when the retry
                        // button is visible.
                        val screen = activity.supportFragmentManager.fragments.firstOrNull { it is DownloadFragment }?.view
                            ?: return@post
                        val retry = screen.findViewById<View>(R.id.btn_retry).visibility == View.VISIBLE
                        seen.add(screen.findViewById<TextView>(R.id.tv_title).text.toString() + if (retry) " [retry]" else "")
                    }
                }
            }, IntentFilter(MpTask.MP_DOWNLOAD_INTENT))
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return scenario
    }

    @Test
    fun theDownloadDialogDownloadsTheBookAndOpensIt() {
        val scenario = downloadFromBookActivity(ArrayList())
        waitFor { workManager.getWorkInfosForUniqueWork(BookWorker.UPDATE_NAME).get().isNotEmpty() }

        val book = storedBook()
        // The stored BookInfo carries the values BookServer publishes, including IMAGES_URL.
        assertEquals(listOf(78, "b78", 1, 100, "McMaster Textbook of Internal Medicine", BookServer.IMAGES_URL),
            listOf(book.id, book.db, book.dbVersion, book.mainPage, book.title, book.imgUrl))
        val main = runBlocking { BookDatabase.getInstance(context).dao().getFullPageById(book.mainPage)!! }
        assertEquals(listOf("Cardiology", "Pulmonology", "Nephrology"), main.chapters!!.map { it.title })
        // After the download the nav host has moved to pageFragment.
        assertEquals(R.id.pageFragment, scenario.withActivity {
            (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination!!.id
        })
        // The periodic check is scheduled once, also after a second manual download
        scenario.onActivity { shadowOf(it).clickMenuItem(R.id.menu_refresh) }
        // A second download through menu_refresh. It has ended once no DownloadFragment remains,
        // and the same book is still the only one stored.
        waitFor { scenario.withActivity { supportFragmentManager.fragments.none { it is DownloadFragment } } }
        assertEquals(78, storedBook().id)
        val periodic = workManager.getWorkInfosForUniqueWork(BookWorker.UPDATE_NAME).get()
        // Exactly one ENQUEUED entry under UPDATE_NAME, so the second download did not add
        // another.
        assertEquals(1, periodic.count { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun aServerErrorIsReportedWithARetry() {
        // While failing is set, the server answers with an error. The toast and the download
        // screen's title with its retry button report it, and no book is stored.
        BookServer.failing = true
        val seen = ArrayList<String>()
        val scenario = downloadFromBookActivity(seen)
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.download_failed) }

        // seen is printed in the message if the assertion fails.
        assertTrue("$seen", seen.contains(context.getString(R.string.error_downloading) + " [retry]"))
        assertTrue(BookPref.bookCollection.isEmpty())
        // The download dialog is offered again, and a retry succeeds once the server is back
        BookServer.failing = false
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { BookPref.bookCollection.isNotEmpty() }
        scenario.close()
    }

    @Test
    fun aNewDbVersionReplacesTheBookWhenTheAppIsNewEnough() {
        // The first run downloads the book, and its database then holds 6 rows as counted by
        // getCount.
        assertEquals(WorkInfo.State.SUCCEEDED, runUpdate().state)
        val dao = BookDatabase.getInstance(context).dao()
        assertEquals(6, runBlocking { dao.getCount() })
        // A book no longer listed, and a local change that an update must undo
        BookPref.bookCollection.add(BookInfo().apply { id = 16; db = "b16"; updateUrl = "http://localhost/b16/update.xml" }.toString())
        // An empty b16 file, so deleting the unlisted book can be checked on disk.
        context.openOrCreateDatabase("b16", Context.MODE_PRIVATE, null).close()
        // Empties tables_html in b78. The successful update below must bring table 10 back.
        SQLiteDatabase.openDatabase(context.getDatabasePath("b78").path, null, 0).apply { execSQL("DELETE FROM tables_html"); close() }

        // The app is too old for the new version. The worker reports PARAM_UPDATE_APP and still
        // deletes unlisted book 16 with its files, but keeps dbVersion 1.
        BookServer.publish(dbVersion = 2, minAppVersion = 99)
        val tooOld = runUpdate()
        assertEquals(true, tooOld.outputData.getBoolean(BookWorker.PARAM_UPDATE_APP, false))
        assertEquals(listOf(16), tooOld.outputData.getIntArray(BookWorker.PARAM_DELETED_IDS)!!.toList())
        assertTrue(context.databaseList().none { it.startsWith("b16") })
        assertEquals(1, storedBook().dbVersion)

        // Without the minimum app version, version 2 replaces version 1.
        BookServer.publish(dbVersion = 2)
        assertEquals(WorkInfo.State.SUCCEEDED, runUpdate().state)
        assertEquals(2, storedBook().dbVersion)
        // The open book reads the new file
        assertEquals("tab_a_1_1_1", runBlocking { BookDatabase.getInstance(context).dao().getTable(10)?.name })
    }

    @Test
    fun theTextbookTabWithNoBookAndTheMenuUpdateItemLeadToTheDownload() {
        // Skips the terms and the first-run notice, so MenuActivity shows its menu directly.
        McmPref.acceptedTerms = true
        McmPref.showFreeAppNotice = false
        ActivityScenario.launch(MenuActivity::class.java).onActivity { menu ->
            menu.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.book
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(menu).nextStartedActivityForResult.intent
            assertEquals(BookActivity::class.java.name, started.component!!.className)
            assertTrue(started.getBooleanExtra(BookActivity.PARAM_EXTERNAL_MENU, false))

            // The update item starts the download, and the wait below ends once a book is stored.
            shadowOf(menu).clickMenuItem(R.id.update)
        }
        waitFor { BookPref.bookCollection.isNotEmpty() }
        assertEquals(78, storedBook().id)
    }

    /**
     * runBlocking because start is a suspend call. The result is a nullable path to the downloaded
     * file.
     */
    private fun download(url: String, force: Boolean = false) = runBlocking { DownloadTask(context, url, force).start() }

    @Test
    fun aForcedDownloadFetchesAgainAFailedOneThrowsAndOneWithNoLengthEnds() {
        val url = BookServer.BASE_URL + "book_data1.zip"
        val fresh = File(download(url)!!).readBytes()
        // The same URL without force returns the same file, which is then overwritten with
        // "stale". force = true must fetch again and restore the original bytes.
        File(download(url)!!).writeText("stale")
        assertArrayEquals(fresh, File(download(url, force = true)!!).readBytes())
        // A server error is thrown, not returned as the path of a missing file
        BookServer.failing = true
        assertThrows(IOException::class.java) { download(BookServer.BASE_URL + "book_data2.zip") }
        // No content length; the device has been up a while, so progress is reported at once
        BookServer.failing = false
        BookServer.chunked = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertArrayEquals(fresh, File(download(url, force = true)!!).readBytes())
    }

    /**
     * A getter for the same cacheDir/pack.zip path, rewritten by each writeZip.
     */
    private val zip get() = File(context.cacheDir, "pack.zip")

    /**
     * Names ending in "/" are folder entries and get no data. Files get "text of " followed by
     * their name.
     */
    private fun writeZip(vararg names: String) = ZipOutputStream(zip.outputStream()).use { z ->
        names.forEach { z.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) z.write("text of $it".toByteArray()) }
    }

    @Test
    fun archivesWithFoldersAreExtractedAndADamagedOneFails() {
        writeZip("img/", "img/a.txt")
        // downloadZip accepts a file: URI and returns the folder it extracted into.
        // UnpackTask.unpack returns only file paths, not the img/ folder.
        assertEquals("text of img/a.txt", File(Download.downloadZip(context, zip.toURI().toString()), "img/a.txt").readText())
        assertEquals(listOf(File(context.cacheDir, "img/a.txt").absolutePath), runBlocking { UnpackTask(context, zip.path).unpack() })
        // The entry's data no longer inflates
        writeZip("a.txt")
        val bytes = zip.readBytes()
        // In a ZIP local file header the name length sits at offset 26 and the extra-field length
        // at 28, so for "a.txt" 30 + 5 + 0 = 35 is the first byte of its compressed data.
        bytes[30 + bytes[26] + bytes[28]] = -1
        zip.writeBytes(bytes)
        assertThrows(ZipException::class.java) { Download.downloadZip(context, zip.toURI().toString()) }
    }
}
