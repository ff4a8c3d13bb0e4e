/*
 * Reports the current subscription's expiry to the licence server as background work. `runOnce`
 * queues a single run. `addPeriodicUpdates` queues a uniquely named job that repeats every 24
 * hours and first runs 12 hours after it is queued. `doWork` reads the legacy login and looks up
 * the purchase through the application's billing lifecycle, then builds a `License` carrying the
 * expiry time and sends it with `LicensesApi`. The application context must implement
 * `BillingProvider`, or the cast in `doWork` throws.
 */
package com.bribenex.mcmtextbook.paid

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.network.licence.License
import pl.mp.library.appbase.network.licence.LicensesApi
import timber.log.Timber
import java.util.concurrent.TimeUnit

class SubscrInfoWorker(context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {

    companion object {
        const val WORKER_NAME = "subscr_info"

        fun runOnce(ctx: Context) {
            Timber.i("Runing subscr info")
            val request = OneTimeWorkRequestBuilder<SubscrInfoWorker>()
                    .build()

            WorkManager.getInstance(ctx).enqueue(request)
        }

        fun addPeriodicUpdates(ctx: Context) {
            Timber.i("Adding periodic subscription work")
            val constraints = Constraints.Builder()
                    .build()

            val updateRequest = PeriodicWorkRequestBuilder<SubscrInfoWorker>(24, TimeUnit.HOURS)
                    .setInitialDelay(12, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build()

            WorkManager
                    .getInstance(ctx)
                    .enqueueUniquePeriodicWork(WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, updateRequest)
        }
    }


    override suspend fun doWork(): Result = coroutineScope {
        val licInfo = LegacyServerInfo.get()
        val login = licInfo?.login
        // A missing or empty login ends the run as success, so WorkManager does not retry it.
        if (login.isNullOrEmpty()) {
            Timber.i("No account info to send")
            return@coroutineScope Result.success()
        }

        val billingProvider = applicationContext as BillingProvider
        // The `!!` throws if the mapping has no entry for this key.
        val sku = BillingProvider.SKU_MAPPING["78"]!!
        val purchase = billingProvider.billingLifecycle?.getPurchase(sku)
        // A null here covers both a missing billing lifecycle and no purchase for the SKU, and
        // both end as success.
        if (purchase == null) {
            Timber.i("No purchase info to send")
            return@coroutineScope Result.success()
        }

        val license = License(login, productID = 21696)
        // If the billing lifecycle is null at this point, the date is set to 0L.
        license.setDate(billingProvider.billingLifecycle?.getPurchaseExpirationTime(purchase) ?: 0L)

        Timber.i("Starting subscr info work")
        val licensesApi = LicensesApi.create()
        // The response is not inspected, so the run reports success once this call returns.
        licensesApi.updateLicence(license)

        Result.success()
    }
}
