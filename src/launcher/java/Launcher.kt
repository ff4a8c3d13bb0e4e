import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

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
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use {
            val next = waitFor { shadowOf(app).nextStartedActivity }
            ActivityScenario.launch<Activity>(next).onActivity { screen ->
                waitFor<Unit?>(3_000) { null }
                val texts = mutableListOf<String>()
                collectTexts(screen.window.decorView, texts)
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { collectTexts(it.window!!.decorView, texts) }
                println("Screen ${screen.javaClass.name}:")
                texts.forEach { println("  $it") }
                val root = screen.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Wrote target/start-screen.png")
            }
        }
    }

    private fun <T> waitFor(millis: Long = 10_000, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            if (System.currentTimeMillis() > deadline) @Suppress("UNCHECKED_CAST") return null as T
            Thread.sleep(50)
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
