package com.bribenex.mcmtextbook.paid

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.billingclient.api.BillingClient
import com.bribenex.mcmtextbook.McMasterApp
import com.bribenex.mcmtextbook.McmPref
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import pl.mp.library.appbase.billing.BillingClientLifecycle
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.library.book.data.BookInfo
import pl.mp.library.book.data.BookPref
import pl.mp.library.book.room.BookDatabase
import pl.mp.mcmaster.R
import standin.LegacyLoginServer
import standin.LicenceServer

const val SKU = "textbook_annual_subscription"
const val LOGIN = "user@example.com"
/**
 * One day in milliseconds: 86,400,000.
 */
val DAY = TimeUnit.DAYS.toMillis(1)
/**
 * A getter, so each Robolectric test reads its own application instance.
 */
val app: McMasterApp get() = ApplicationProvider.getApplicationContext()

/** The state the access tests start from: nothing bought, no account, no code, subscriptions on. */
fun resetAccess() {
    BillingClient.clearTestPurchases()
    BillingClient.setStoreListing(mapOf(SKU to BillingClient.Listing("$9.99", "P1Y")))
    BillingClientLifecycle.clear()
    AppData.clear(); McmPref.clear(); BookPref.clear()
    // Kotpref keeps its string sets in memory from one test to the next.
    AppData.legacyServer.clear(); AppData.codeLicense.clear(); BookPref.bookCollection.clear()
    // Replaces whatever book an earlier test left in the database.
    BookDatabase.setBook(BookInfo())
    subscriptions(true)
    // The synchronous executor runs enqueued work on the calling thread, so results can be checked
    // straight after enqueueing.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Starts both stand-ins and points the app's settings at them, with a throwaway key and IV. */
fun startServers() {
    val licences = LicenceServer.start()
    pl.mp.library.appbase.network.licence.LicensesApi.LICENSES_URL = licences
    pl.mp.library.appbase.auth.LicensesApi.LICENSES_URL = licences
    // Base64 key and IV; LicenceTest decrypts request bodies with this same KEY.
    pl.mp.library.appbase.network.licence.LicensesApi.KEY = "MDLvPcS7Lhv6ZTFgE7GzHw=="
    pl.mp.library.appbase.network.licence.LicensesApi.IV = "ZmVkY2JhOTg3NjU0MzIxMA=="
    LoginLegacyServer.UPDATE_URL = LegacyLoginServer.start()
}

/** Leaves no purchase, store listing, remote flag or server behind for other tests. */
fun cleanUpAccess() {
    BillingClient.clearTestPurchases()
    BillingClient.setStoreListing(emptyMap())
    BillingClientLifecycle.clear()
    FirebaseRemoteConfig.setServerValues(emptyMap())
    // Fetched and activated after clearing so the empty values are the active ones; idle lets the
    // callbacks run.
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
    idle()
    LicenceServer.stop()
    LegacyLoginServer.stop()
    // stop(0) closes each server at once without waiting for open exchanges.
    replies.forEach { it.stop(0) }
    replies.clear()
}

private val replies = mutableListOf<HttpServer>()

/** A server of the test's own that answers every request with the given bytes; returns its URL. */
fun reply(bytes: ByteArray): String {
    // Port 0 lets the system pick a free port; the URL reads it back from the bound address.
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/") {
        // Drains the request body before answering, so the client's upload is consumed first.
        it.requestBody.readBytes()
        // A length of 0 makes HttpServer send a chunked response, so an empty array is still
        // answered, just chunked.
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.use { out -> out.write(bytes) }
    }
    http.start()
    replies += http
    return "http://127.0.0.1:${http.address.port}/"
}

/** Little-endian, as the legacy protocol writes ints. */
fun le(i: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array()

fun subscriptions(on: Boolean) {
    // The flag is sent as the string "true" or "false".
    FirebaseRemoteConfig.setServerValues(mapOf("android_enable_subscription" to "$on"))
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
    idle()
}

/** A Play purchase made by the test; the billing client is then reconnected to load it. */
fun purchase(time: Long = System.currentTimeMillis()) {
    BillingClient.addTestPurchase(SKU, time)
    billing()
}

fun billing(): BillingClientLifecycle {
    BillingClientLifecycle.clear()
    // Clears the cached client first so a fresh one loads; fails through waitFor unless both
    // purchases and SKU details arrive.
    return app.billingLifecycle.also { b -> waitFor { b.purchases.value != null && b.skusWithSkuDetails.value != null } }
}

fun account(validUntil: Long, token: String = "token") = LoginLegacyServer.saveData(LegacyServerInfo().apply {
    // licenceValid is whole seconds, so any millisecond part of validUntil is dropped.
    login = LOGIN; module = "78"; licenceValid = "${validUntil / 1000}"; this.token = token
})

fun code(date: String) {
    // The date must be yyyy-MM-dd; it becomes the code's expiry.
    AppData.codeLicense.add("""{"licsid":"78","hwno":"hw","token":"t","resCode":0,"expirationDate":"$date"}""")
}

/** The book was first opened at firstRun; the 7-day trial runs from then. */
fun book(firstRun: Long) {
    BookPref.bookCollection.add(BookInfo().apply { id = 78; db = "b78"; bookFirstRun = firstRun }.toString())
}

/** Fills in the login screen, accepts the terms and submits. */
fun LoginActivity.submit(email: String, password: String) {
    findViewById<CheckBox>(R.id.checkLicence).isChecked = true
    findViewById<EditText>(R.id.et_login).setText(email)
    findViewById<EditText>(R.id.et_password).setText(password)
    findViewById<View>(R.id.btn_submit).performClick()
    // Runs the main-looper work the click posted.
    idle()
}

/**
 * Runs only tasks already due; the paused clock does not move.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(condition: () -> Boolean) {
    // Up to 1000 rounds of idle plus 10 ms sleep, about 10 s, before a last check fails with
    // "timed out".
    repeat(1000) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/** Waits up to 30 s for what a screen shows, moving the clock on 10 ms a step so that its frames run. */
fun waitFor(what: String, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        // idleFor advances the paused clock, which plain idle() never does.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        if (cond()) return
        Thread.sleep(20)
    }
    org.junit.Assert.fail("timed out waiting for $what")
}
