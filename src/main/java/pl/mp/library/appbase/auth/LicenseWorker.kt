/*
 * Runs a background WorkManager job that refreshes the expiration date of each stored license.
 * doWork reads the JSON strings in AppData.codeLicense and parses each into a LicenseResponse. For
 * each entry with a token, it asks LicensesApi for current info by licsid and hwno, copies the
 * returned expirationDate in and serializes it again. The stored set is replaced only when at
 * least one entry was refreshed. addPeriodicUpdates schedules the job under one unique name, so
 * repeated calls keep a single schedule.
 */
package pl.mp.library.appbase.auth

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import kotlinx.coroutines.coroutineScope
import pl.mp.library.appbase.kotlin.AppData
import timber.log.Timber
import java.util.concurrent.TimeUnit

class LicenseWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {


    override suspend fun doWork() = coroutineScope {

        Timber.i("Starting token work")
        val outputData = Data.Builder()

        // A set, so two entries that serialize to identical JSON after the refresh are kept once.
        val listProc = mutableSetOf<String>()

        // Refresh the expiration date of every stored license that has a token
        AppData.codeLicense
            .map { Gson().fromJson(it, LicenseResponse::class.java) }
            .forEach {
                if (it.token.isEmpty()) {
                    return@forEach
                }

                val li = LicInfo(it.licsid, it.hwno)

                val licenseResponse = LicensesApi.create().info(li)
                it.expirationDate = licenseResponse.expirationDate

                val json = Gson().toJson(it)
                listProc.add(json)
            }

        // An empty store, or one where no entry has a token, leaves AppData.codeLicense untouched
        // instead of clearing it.
        if (listProc.size > 0) {
            AppData.codeLicense.clear()
            AppData.codeLicense.addAll(listProc)
        }

        Result.success(outputData.build())
    }

    companion object {

        const val UPDATE_NAME = "code_refresh"

        fun addPeriodicUpdates(ctx: Context) {

            Timber.i("Adding periodic code work")

            // An empty Constraints object, so the job has no network, charging or idle
            // requirements.
            val constraints = Constraints.Builder().build()

            // Runs every 24 hours, first after a 12-hour delay.
            val request = PeriodicWorkRequest.Builder(
                LicenseWorker::class.java,
                24,
                TimeUnit.HOURS
            )
                .setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any schedule already under UPDATE_NAME, so each call restarts the
            // 12-hour initial delay.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UPDATE_NAME,
                ExistingPeriodicWorkPolicy.REPLACE, request
            )

        }
    }
}
