/*
 * Shows a splash screen and moves to intentToStart once at least minTimeout milliseconds of uptime
 * have passed, optionally waiting for a Firebase Remote Config fetch first. onCreate records
 * startTime and then either fetches config or goes straight to timeoutStart, and afterFetch
 * returns to timeoutStart. The one shared TimerTask runs startNextActivity on the UI thread, and
 * onDestroy cancels both the task and the timer so a destroyed splash never opens the next screen.
 */
package pl.mp.library.appbase.custom

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import pl.mp.library.appbase.kotlin.AppData
import timber.log.Timber
import java.util.Date
import java.util.Timer
import java.util.TimerTask

@Suppress("unused")
abstract class SplashActivity : BaseActivity() {

    private var startTime = 0L
    private var timer: Timer? = null
    open val minTimeout = 2000L

    abstract val layoutRes: Int
    abstract val intentToStart: Intent
    abstract fun getConfig(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        startTime = SystemClock.uptimeMillis()
        // A zero from getConfig means there is no defaults resource, so the remote fetch is
        // skipped entirely.
        if (getConfig() != 0) {
            setupRemoteConfig()
        } else {
            timeoutStart()
        }
        setFirstTimeRun()
    }

    override fun onDestroy() {
        task.cancel()
        timer?.cancel()
        super.onDestroy()
    }

    private fun setupRemoteConfig() {
        val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .setFetchTimeoutInSeconds(5)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)
        firebaseRemoteConfig.setDefaultsAsync(getConfig())
        // The completion listener fires on both success and failure, so navigation goes ahead even
        // when the fetch fails.
        val onCompleteHandler = OnCompleteListener<Boolean> { afterFetch() }
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, onCompleteHandler)
    }

    open fun afterFetch() {
        Timber.d("Fetching config completed")
        timeoutStart()
    }

    private fun timeoutStart() {
        val activityTime = SystemClock.uptimeMillis() - startTime
        // Example with minTimeout 2000: a fetch ending at 2500 ms navigates at once, while one
        // ending at 800 ms schedules the task 1200 ms later.
        if (activityTime > minTimeout) {
            startNextActivity()
        } else if (task.scheduledExecutionTime() == 0L) {
            timer = Timer()
            //schedule task to be run in given time
            timer?.schedule(task, minTimeout - activityTime)
        }
    }

    private fun startNextActivity() {
        val activityTime = SystemClock.uptimeMillis() - startTime
        Timber.d("Time since start: $activityTime")
        startActivity(intentToStart)
        // Finishing removes the splash from the back stack.
        this.finish()
    }

    private val task: TimerTask =
        object : TimerTask() {
            override fun run() {
                runOnUiThread { startNextActivity() }
            }
        }

    private fun setFirstTimeRun() {
        // Zero means the first launch time is unset, so the timestamp is written only once.
        if (AppData.firstTimeRun == 0L) {
            AppData.firstTimeRun = Date().time
        }
    }

}
