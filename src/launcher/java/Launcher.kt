/*
 * Starts the app's launcher activity under Robolectric after recreating device start-up: the
 * manifest's content providers are attached, and the app's static server addresses, licence key
 * values, billing listing and remote config are pointed at servers this test starts. The launch
 * activity runs until it starts another activity, which is launched in turn and left to settle
 * before its texts are printed and its window is drawn. LicensesApi.create() and ApiFeed.get()
 * read their static fields only when they build a client, so those fields are set before the
 * launch.
 */
import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.library.feeds.network.ApiFeed
import standin.BannerServer
import standin.BookServer
import standin.FeedServer
import standin.LegacyLoginServer
import standin.LicenceServer

/**
 * Starts the app as a device would: the manifest's launcher intent, with Robolectric as the host
 * and the stand-in servers on this machine. Prints the texts of the screen the splash hands over to
 * and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // What a device does at process start and Robolectric leaves out: the manifest's providers.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            // The class is loaded by its manifest name, hence the unchecked cast; each provider is
            // attached under its declared authority.
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        // The cache directory gets 100,000 blocks in total, all free and available, so StatFs
        // queries on it report free space.
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)

        // The stand-in servers on this machine, and the app's settings pointing at them.
        ApiFeed.FEED_LINK = FeedServer.start()
        val licences = LicenceServer.start()
        // Each licence interface keeps its own base URL, so both are given this one address.
        pl.mp.library.appbase.network.licence.LicensesApi.LICENSES_URL = licences
        pl.mp.library.appbase.auth.LicensesApi.LICENSES_URL = licences
        // Gives fresh random values on each run for the request encryption's key and IV.
        pl.mp.library.appbase.network.licence.LicensesApi.KEY = throwaway()
        pl.mp.library.appbase.network.licence.LicensesApi.IV = throwaway()
        LoginLegacyServer.UPDATE_URL = LegacyLoginServer.start()
        BillingClient.setStoreListing(mapOf("textbook_annual_subscription" to BillingClient.Listing("$49.99", "P1Y")))
        FirebaseRemoteConfig.setServerValues(mapOf(app.getString(pl.mp.mcmaster.R.string.firebase_app_config_name) to
                """{"books_list":["${BookServer.start()}"],"banners_url":"${BannerServer.start()}banners.json"}"""))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use {
            // Polls for up to 10 s; if the splash starts nothing in that time, next is null.
            val next = waitFor { shadowOf(app).nextStartedActivity }
            ActivityScenario.launch<Activity>(next).onActivity { screen ->
                waitFor<Unit?>(3_000) { null }
                val texts = mutableListOf<String>()
                collectTexts(screen.window.decorView, texts)
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { collectTexts(it.window!!.decorView, texts) }
                println("Screen ${screen.javaClass.name}:")
                texts.forEach { println("  $it") }
                val root = screen.window.decorView
                // createBitmap throws on a zero width or height, so the window must already be
                // laid out at this point.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Wrote target/start-screen.png")
            }
        }
    }

    /**
     * The 16 random bytes encode to 24 Base64 characters ending in "==".
     */
    private fun throwaway() = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })

    /**
     * Returns the first non-null value from get, or null cast to T once millis have passed; get
     * runs at least once, even when millis is 0.
     */
    private fun <T> waitFor(millis: Long = 10_000, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            if (System.currentTimeMillis() > deadline) @Suppress("UNCHECKED_CAST") return null as T
            Thread.sleep(50)
        }
    }

    /**
     * Walks the tree depth first, in layout order; a view that is not shown is skipped together
     * with its whole subtree.
     */
    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
