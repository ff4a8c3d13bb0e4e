/*
 * Robolectric tests of the licence and login network paths, run against local servers that the
 * fixture starts. LicenceServer records each call and LegacyLoginServer each request, so the tests
 * assert what was sent and that refusals leave stored state unchanged. setUp resets access first
 * and only then installs the server URLs, and tearDown stops every server. decrypted opens
 * encrypted request bodies with the fixture's key.
 */
package com.bribenex.mcmtextbook.paid

import android.os.Looper
import android.widget.EditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pl.mp.library.appbase.auth.AuthenticatorActivity
import pl.mp.library.appbase.auth.LicenseWorker
import pl.mp.mcmaster.R
import pl.mp.library.appbase.custom.CryptUtils
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.library.appbase.legacy.TokenWorker
import pl.mp.library.appbase.network.licence.License
import pl.mp.library.appbase.network.licence.LicensesApi
import retrofit2.HttpException
import standin.LegacyLoginServer
import standin.LicenceServer

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        resetAccess()
        startServers()
    }

    @After
    fun tearDown() = cleanUpAccess()

    /** The licence JSON in an encrypted POST body: {"payload": Base64(IV) + Base64(AES-CBC(json))}. */
    private fun decrypted(call: LicenceServer.Call): JSONObject {
        val payload = JSONObject(call.body).getString("payload")
        // Base64 of a 16-byte IV is 24 characters with padding, so the first 24 characters are the
        // IV and the rest is the ciphertext.
        return JSONObject(CryptUtils(LicensesApi.KEY, payload.take(24)).decryptString(payload.drop(24)))
    }

    /**
     * single() fails the test unless exactly one work entry exists under that name.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()

    @Test
    fun trialConfigurationIsRefused() {
        // The refusal arrives as a retrofit HttpException that carries the 403 status. runCatching
        // turns it into a value the test can inspect.
        val refusal = runCatching { runBlocking { LicensesApi.create().trialInfo(21696) } }.exceptionOrNull()
        assertEquals(403, (refusal as HttpException).code())
        assertEquals(LicenceServer.Call("GET", "trial/21696", ""), LicenceServer.calls.single())
    }

    @Test
    fun eachEncryptedRequestHasItsOwnIv() {
        repeat(2) { runCatching { runBlocking { LicensesApi.create().trial(License(LOGIN, productID = 21696)) } } }
        val (first, second) = LicenceServer.calls
        // The two payloads differ but decrypt to the same JSON, which shows each request gets a
        // fresh IV.
        assertNotEquals(JSONObject(first.body).getString("payload"), JSONObject(second.body).getString("payload"))
        assertEquals(decrypted(first).toString(), decrypted(second).toString())
    }

    @Test
    fun expiredAccountLoginRequestsATrialWhichIsRefused() {
        // The reply is two little-endian ints, which the assertions below show the app treats as
        // an expired licence.
        LoginLegacyServer.UPDATE_URL = reply(le(0x03000000 or 7) + le(0))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.submit(LOGIN, "secret")
        // The toast, the trial request and the screen finishing happen asynchronously, so the wait
        // covers all three.
        waitFor { ShadowToast.getTextOfLatestToast() == "The licence has expired." && LicenceServer.calls.isNotEmpty() && login.isFinishing }
        assertEquals("0", LegacyServerInfo.get("78")!!.licenceValid)
        val trial = LicenceServer.calls.single()
        assertEquals("POST trial", "${trial.method} ${trial.path}")
        val license = decrypted(trial)
        assertEquals(LOGIN, license.getString("login"))
        assertEquals(21696, license.getInt("productID"))
        assertNotEquals("mp_login", ContentAccessUtils().findAccessType(app))
    }

    /** A login screen whose afterLogin notes its thread, as an override that touches views would need the main one. */
    class ThreadNotingLogin : AuthenticatorActivity() {
        /**
         * Stays null until afterLogin runs, so the test can wait for it to be set.
         */
        var afterLoginOnMain: Boolean? = null
        override fun afterLogin() {
            afterLoginOnMain = Looper.myLooper() == Looper.getMainLooper()
            super.afterLogin()
        }
        override fun showLicence() {}
        override fun showRegister() {}
        override fun resetPassword() {}
        override fun onSubmitButtonClicked() = legacyLogin("78")
    }

    @Test
    fun afterLoginRunsOnTheMainThread() {
        LoginLegacyServer.UPDATE_URL = reply(le(0x03000000 or 7) + le(0))
        val login = Robolectric.buildActivity(ThreadNotingLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_login).setText(LOGIN)
        login.findViewById<EditText>(R.id.et_password).setText("secret")
        // Called directly from the test. The assertion below requires afterLogin to run on the
        // main looper, whatever thread the request used.
        login.legacyLogin("78")
        waitFor { login.afterLoginOnMain != null }
        assertEquals(true, login.afterLoginOnMain)
    }

    @Test
    fun subscriptionInfoWorkerSendsThePlayExpiryOnlyWithAccountAndPurchase() {
        // Runs are found by the worker's class-name tag and build up across runOnce calls, so the
        // third wait expects three of them.
        val runs = { WorkManager.getInstance(app).getWorkInfosByTag(SubscrInfoWorker::class.java.name).get() }
        SubscrInfoWorker.runOnce(app)
        waitFor { runs().single().state == WorkInfo.State.SUCCEEDED }
        account(now - DAY)
        SubscrInfoWorker.runOnce(app)
        waitFor { runs().all { it.state == WorkInfo.State.SUCCEEDED } }
        assertTrue(LicenceServer.calls.isEmpty())
        // With the yearly listing, a purchase 30 days old is sent with toDate set to purchase +
        // 366 days, about 336 days ahead, in yyyy-MM-dd form.
        purchase(now - 30 * DAY)
        // A snapshot taken here shows that sending the expiry does not rewrite the stored account.
        val stored = AppData.legacyServer.toSet()
        SubscrInfoWorker.runOnce(app)
        waitFor { runs().size == 3 && runs().all { it.state == WorkInfo.State.SUCCEEDED } }
        val call = LicenceServer.calls.single()
        assertEquals("POST licence", "${call.method} ${call.path}")
        val license = decrypted(call)
        assertEquals(LOGIN, license.getString("login"))
        assertEquals(21696, license.getInt("productID"))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date(now - 30 * DAY + 366 * DAY)), license.getString("toDate"))
        assertEquals(stored, AppData.legacyServer.toSet())
    }

    @Test
    fun codeActivationIsRefusedWithTheServersCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.codeLogin("ABCD-EFGH", "78")
        waitFor { ShadowToast.getTextOfLatestToast() == "The code is not valid." }
        val activate = LicenceServer.calls.single()
        assertEquals("POST activate", "${activate.method} ${activate.path}")
        // Unlike the trial and licence calls, the activate body is read as plain JSON, with no
        // payload to decrypt.
        val license = JSONObject(activate.body)
        assertEquals(listOf("ABCD-EFGH", "78", AppData.hardwareNo),
            listOf(license.getString("cdkey"), license.getString("licsid"), license.getString("hwno")))
        assertTrue(AppData.codeLicense.isEmpty())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(LicenseWorker.UPDATE_NAME).get().isEmpty())
    }

    @Test
    fun tokenAndCodeRefreshWorkersAreRefusedAndKeepTheStoredState() {
        account(now + DAY, token = "tok")
        code("2099-01-01")
        val accounts = AppData.legacyServer.toSet()
        val codes = AppData.codeLicense.toSet()
        TokenWorker.addPeriodicUpdates(app)
        LicenseWorker.addPeriodicUpdates(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (name in listOf(TokenWorker.UPDATE_NAME, LicenseWorker.UPDATE_NAME)) {
            // Marks each periodic work's initial delay as met, so the test driver runs it now.
            driver.setInitialDelayMet(work(name).id)
        }
        waitFor { AppData.serverLastCheck > 0 && LicenceServer.calls.isNotEmpty() }
        // Periodic work returns to ENQUEUED after each run, which is how the test knows both runs
        // have ended.
        waitFor { listOf(TokenWorker.UPDATE_NAME, LicenseWorker.UPDATE_NAME).all { work(it).state == WorkInfo.State.ENQUEUED } }
        val refresh = LegacyLoginServer.requests.single()
        // Fields taken from the recorded refresh request: the login, an empty field, the stored
        // token and 78.
        assertEquals(listOf(LOGIN, "", "tok", "78"), listOf(refresh[4], refresh[5], refresh[10], refresh[11]))
        assertEquals("POST info", LicenceServer.calls.single().let { "${it.method} ${it.path}" })
        assertEquals(accounts, AppData.legacyServer.toSet())
        assertEquals(codes, AppData.codeLicense.toSet())
    }
}
