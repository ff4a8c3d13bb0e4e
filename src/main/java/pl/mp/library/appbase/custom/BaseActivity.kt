/*
 * Base activity that applies LocaleManager's locale before resources load and, on every resume,
 * asks Play in-app updates whether an update started earlier is still running, reopening its flow
 * if so.
 */
package pl.mp.library.appbase.custom

import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import pl.mp.library.appbase.LocaleManager
import timber.log.Timber

open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so this activity's strings and resources resolve in the chosen
        // locale.
        super.attachBaseContext(ContextWrapper(LocaleManager.setLocaleContext(base)))
    }

    override fun onResume() {
        super.onResume()

        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Only success is handled; a failed query leaves the resume unaffected.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                Timber.d("Update in progress")
                // Re-enters the blocking IMMEDIATE flow; its outcome arrives in onActivityResult
                // under UpdatableApp.REQUEST_UPDATE.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    UpdatableApp.REQUEST_UPDATE
                )
            }
        }
    }
}
