/*
 * Lets an activity ask Google Play for an in-app update when the app's platform reports one,
 * choosing the flow by the update's priority. Both methods require the Application to implement
 * AppConfigProvider. checkUpdate starts the flow with REQUEST_UPDATE, and the result for that
 * request is meant for handleUpdateResult, which closes the activity when a high-priority update
 * was not accepted.
 */
package pl.mp.library.appbase.custom

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import pl.mp.library.appbase.kotlin.AppConfig
import timber.log.Timber

interface UpdatableApp {

    companion object {
        const val REQUEST_UPDATE = 321

        const val MEDIUM_PRIORITY_UPDATE = 3
        const val HIGH_PRIORITY_UPDATE = 5
    }

    fun checkUpdate(activity: Activity) {
        val platform: AppConfig.Platform? = (activity.application as AppConfigProvider).get().platform
        if (platform != null) {
            val update = platform.findUpdate(activity)
            if (update != null) {
                val appUpdateManager = AppUpdateManagerFactory.create(activity)
                val appUpdateInfoTask = appUpdateManager.appUpdateInfo
                // Only a successful info query is handled. Nothing happens unless Play reports an
                // update as available.
                appUpdateInfoTask.addOnSuccessListener { info ->
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        Timber.d("Handling update")
                        val updateType = when {
                            // Priority 5 or more with immediate allowed gives IMMEDIATE. Priority
                            // 5 with immediate not allowed, or priority 3 or 4, gives FLEXIBLE if
                            // that is allowed. Priority 2 starts no flow.
                            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && update.updatePriority >= HIGH_PRIORITY_UPDATE -> AppUpdateType.IMMEDIATE
                            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && update.updatePriority >= MEDIUM_PRIORITY_UPDATE -> AppUpdateType.FLEXIBLE
                            else -> null
                        }
                        if (updateType != null) {
                            appUpdateManager.startUpdateFlowForResult(
                                info,
                                updateType,
                                activity,
                                REQUEST_UPDATE
                            )
                        }
                    }
                }
            }
        }
    }

    fun handleUpdateResult(activity: Activity, result: Int) {
        val platform = (activity.application as AppConfigProvider).get().platform
        // The priority is looked up again rather than carried over. A missing platform or update
        // counts as 0, which never closes the activity.
        val update = platform?.findUpdate(activity)
        val priority = update?.updatePriority ?: 0
        if (priority >= HIGH_PRIORITY_UPDATE) {
            // Declining or cancelling a high-priority update finishes the activity.
            if (result != Activity.RESULT_OK) {
                activity.finish()
            }
        }
    }
}
