/*
 * Checks under Robolectric that the app's string resources are built and readable, through the
 * app_name string.
 */
package pl.mp.mcmaster

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun appResourcesAreBuilt() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("McMaster Textbook", context.getString(R.string.app_name))
    }
}
