/*
 * Schedules and runs a WorkManager job that refreshes stored tokens in the background.
 * addPeriodicUpdates enqueues one unique periodic request under UPDATE_NAME. Each time WorkManager
 * fires it, doWork hands the work to LoginLegacyServer.refreshAll.
 */
package pl.mp.library.appbase.legacy

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope
import timber.log.Timber
import java.util.concurrent.TimeUnit

class TokenWorker(context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {


    companion object {
        const val UPDATE_NAME: String = "token_refresh"

        /**
         * Adds background task that updates tokens. It will be invoked in fixed 24h periods
         *
         * @param ctx context required for work manager
         */
        fun addPeriodicUpdates(ctx: Context) {
            Timber.i("Adding periodic token work")
            val constraints = Constraints.Builder().build()

            var request = PeriodicWorkRequestBuilder<TokenWorker>(24, TimeUnit.HOURS)
                .setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            // REPLACE cancels any schedule already enqueued under this name and starts a new one.
            // Calling this again therefore restarts the 12-hour initial delay.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(UPDATE_NAME, ExistingPeriodicWorkPolicy.REPLACE, request)

        }
    }

    override suspend fun doWork(): Result = coroutineScope {
        Timber.i("Starting token work")

        var outputData: Data.Builder = Data.Builder()

        LoginLegacyServer.refreshAll(applicationContext)
        // Success is reported with empty output data whenever refreshAll returns without throwing.
        Result.success(outputData.build())
    }
}
