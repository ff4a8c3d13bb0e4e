/*
 * Tests the login screen and the login client under Robolectric. The first test sends entries
 * through LoginActivity's local checks and then reads the request that reached LegacyLoginServer.
 * The second test clicks each link and button on the screen. The third test builds raw replies by
 * hand and passes them to LoginLegacyServer through UPDATE_URL, reading the result bundle and the
 * stored LegacyServerInfo. Each test runs between resetAccess plus startServers and cleanUpAccess.
 */
package com.bribenex.mcmtextbook.paid

import android.os.Build
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.security.MessageDigest
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.mp.library.appbase.kotlin.AppData
import pl.mp.library.appbase.legacy.LegacyServerInfo
import pl.mp.library.appbase.legacy.LoginLegacyServer
import pl.mp.mcmaster.R
import standin.LegacyLoginServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        resetAccess()
        startServers()
    }

    @After
    fun tearDown() = cleanUpAccess()

    /**
     * Builds, starts and resumes a new LoginActivity on each call. The second test needs a fresh
     * instance after Cancel has finished the first one.
     */
    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun entriesAreCheckedThenTheServersRefusalIsShown() {
        val login = start()
        // The checks run in this order: empty fields, then the address format, then the password.
        // None of these three rejected submissions may send anything, or requests.single() below
        // fails.
        login.submit("", "secret")
        assertEquals("Enter an email/password", ShadowToast.getTextOfLatestToast())
        login.submit("user", "secret")
        assertEquals("The e-mail address is not valid.", ShadowToast.getTextOfLatestToast())
        login.submit(LOGIN, "abc")
        assertEquals("The password is not valid.", ShadowToast.getTextOfLatestToast())
        // The request below carries LOGIN, not this mixed-case spelling, so the activity rewrites
        // the typed address before sending it.
        login.submit("User@Example.com", "secret")
        // The refusal only arrives after a server round trip, not within submit, so the test waits
        // for the toast instead of reading it at once.
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong e-mail or password." }
        val request = LegacyLoginServer.requests.single()
        // The request is checked in slices: six leading fields ending with login and password,
        // then the hash and a flag at 6 and 7, then positions 10 and 11. Positions 8 and 9 are not
        // compared.
        assertEquals(listOf("2", "PHONE", "1", "30000", LOGIN, "secret"), request.take(6))
        // Recomputes the hardware number the app must send: SHA-256 of the login and four Build
        // fields joined by commas, as lower-case hex. 32 bytes give 64 characters.
        val hw = MessageDigest.getInstance("SHA-256")
            .digest("$LOGIN,${Build.BRAND},${Build.DEVICE},${Build.MODEL},${Build.PRODUCT}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(listOf(hw, "1"), request.subList(6, 8))
        assertEquals(listOf("", "78"), request.subList(10, 12))
        // The hash is kept in AppData.hardwareNo even though the login was refused. No server
        // entry is stored and the screen stays open.
        assertEquals(hw, AppData.hardwareNo)
        assertTrue(AppData.legacyServer.isEmpty())
        assertFalse(login.isFinishing)
    }

    @Test
    fun termsCheckLinksAndButtons() {
        var login = start()
        // Submitting before the terms are accepted opens an alert and sends nothing.
        login.findViewById<View>(R.id.btn_submit).performClick()
        idle()
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("Please accept the terms of use first.", alert.findViewById<TextView>(android.R.id.message).text)
        alert.dismiss()
        login.findViewById<View>(R.id.tv_forgot_password).performClick()
        // Both web links carry language, client and version as query parameters, and the whole
        // string must match what the activity builds.
        assertEquals("https://www.publisher.example/konto/reset-hasla?lng=en&client=android&version=7",
            shadowOf(login).nextStartedActivity.dataString)
        login.findViewById<View>(R.id.txtRegister).performClick()
        assertEquals("https://www.publisher.example/konto/rejestracja/krok-1?lng=en&client=android&version=7",
            shadowOf(login).nextStartedActivity.dataString)
        // The licence link opens a bottom sheet rather than starting an activity.
        login.findViewById<View>(R.id.tv_licence).performClick()
        idle()
        assertTrue((ShadowDialog.getLatestDialog() as BottomSheetDialog).isShowing)
        login.findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(login.isFinishing)
        // Cancel has finished the first instance, so a new one is needed to test the close button.
        login = start()
        login.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun serverRepliesAreCheckedByChecksumAndParsed() {
        // The checksum at the end of a reply is a CRC32 over header and payload together, in that
        // order, and is appended after them.
        val header = le(0x40000000 or 70) + le(0)
        // Ten fields in the order the parser reads them. The asserts at the end show how several
        // are stored: token, message, sponsor id, sponsors, the description text and the
        // speciality list.
        val fields = listOf("tok", "msg", "1", "5", "1700000000", "1700000000", "1700000000",
            "od daty aktywacji tj 2023-01-01 do 2023-11-14", "sp", "7,3")
        val payload = fields.joinToString("") { "$it\u0002" }.toByteArray()
        val crc = CRC32().apply { update(header); update(payload) }.value.toInt()
        // Points the client at a reply that serves exactly these bytes and returns the drugs_data
        // bundle from login().
        fun login(bytes: ByteArray): android.os.Bundle {
            LoginLegacyServer.UPDATE_URL = reply(bytes)
            return LoginLegacyServer(app, LOGIN, "secret", "78").login().getBundle("drugs_data")!!
        }

        // One payload byte is changed while the old CRC is kept, so the reply must be rejected as
        // a bad checksum.
        val damaged = payload.copyOf().also { it[0] = 'X'.code.toByte() }
        assertEquals(R.string.error_bad_checksum, login(header + damaged + le(crc)).getInt("msg"))
        // A header with no payload yields error_invalid_user and a code string, and nothing is
        // added to AppData.legacyServer.
        val refused = login(le(0x03000000 or 4) + le(0))
        assertEquals(R.string.error_invalid_user, refused.getInt("msg"))
        assertEquals("4", refused.getString("code"))
        assertTrue(AppData.legacyServer.isEmpty())

        // A valid reply is stored under the id passed to the constructor, here "78", and read back
        // with LegacyServerInfo.get.
        assertTrue(login(header + payload + le(crc)).getBoolean("success"))
        val info = LegacyServerInfo.get("78")!!
        assertEquals(listOf("tok", "msg", LOGIN, "sp"), listOf(info.token, info.licenceMsg, info.login, info.licenceSponsors))
        assertTrue(info.isDoctor)
        assertEquals(5, info.sponsorId)
        // The two dates are taken out of the description text and joined with " - ".
        assertEquals("2023-01-01 - 2023-11-14", info.licenseDescr)
        // The list "7,3" is stored sorted and wrapped in commas: ",3,7,".
        assertEquals(",3,7,", info.spec)
        // Seconds become milliseconds: 1700000000 × 1000 = 1700000000000. That time has passed, so
        // the licence is not valid.
        assertEquals(1700000000000L, info.getLicenseExpirationTime())
        assertFalse(info.isLicenseValid())
    }
}
