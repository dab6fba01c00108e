/*
 * Robolectric tests of the optional app update. A loopback HttpServer serves a fixed 300,000-byte
 * APK, and publish writes its SHA-256, URL and version to the appConfig node. The tests then check
 * the offer row, the permission step, the download, the digest check and the hand-off to the
 * package installer. serveApk starts a fresh server before each test and stopServer stops it
 * afterwards. The handler records every Range header in ranges and, when dropAfter is set, cuts
 * the first response short. Since the download ends at no fixed time, the tests poll with
 * idleUntil, and one test checks the start-up toast after an install recorded in shared
 * preferences.
 */
package com.belredor.tempo

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J15: the optional update, its download, digest check and install; and the resume rule under it. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {

    /**
     * The bytes follow a pattern that is not constant, so a resume that restarts at the wrong
     * offset changes the digest. Byte i is (31i + i/7) truncated to a byte: for example, i = 7
     * gives 218, which is stored as -38.
     */
    private val apk = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
    /**
     * Lower-case hex, two digits per byte, 64 characters in all. The first test publishes it
     * upper-cased and still expects the install to go through.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Holds the Range header of each request in arrival order, with "" when the header is absent.
     * It is synchronized because the server's threads add to it while the test thread reads it.
     */
    private val ranges: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Bytes after which the server drops the first download; 0 = never. */
    @Volatile private var dropAfter = 0
    private lateinit var server: HttpServer
    /**
     * Valid only after serveApk has run, because server is lateinit.
     */
    private val url get() = "http://127.0.0.1:${server.address.port}/driver.apk"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun serveApk() {
        // Port 0 lets the system pick a free port, which is why url reads the bound address. A
        // backlog of 0 keeps the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/driver.apk") { ex ->
            val range = ex.requestHeaders.getFirst("Range") ?: ""
            ranges += range
            // Only the open-ended form bytes=N- is read, so "bytes=100000-" gives 100000. No
            // header, or any other form, gives 0, which means the whole file.
            val from = range.removePrefix("bytes=").removeSuffix("-").toIntOrNull() ?: 0
            // The size is 1 only for the first request, whose range was just added, so later
            // requests always get the full remainder.
            if (dropAfter > 0 && ranges.size == 1) {
                // The connection drops mid-body: the chunked response never ends.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write(apk, 0, dropAfter)
                ex.responseBody.flush()
                // Throwing out of the handler ends the exchange abnormally. The client gets
                // dropAfter bytes and never sees the end of the body.
                throw java.io.IOException("connection dropped")
            }
            // A resumed request gets 206 and exactly the bytes from the offset to the end. For
            // example, bytes=100000- gets 200,000 bytes.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (apk.size - from).toLong())
            ex.responseBody.use { it.write(apk, from, apk.size - from) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Replaces the whole appConfig node with the version, this server's URL, the given digest and
     * the notes that the row and dialog show.
     */
    private fun publish(version: Int, digest: String) =
        configDb.child("appConfig").setValue(mapOf(
            "driver_latest_version" to version, "driver_update_url" to url,
            "driver_apk_sha256" to digest, "driver_update_notes" to "Faster maps",
        ))

    /** The optional update dialog, opened from the account tab's row. */
    private fun openUpdateDialog(main: MainActivity): AlertDialog {
        main.binding.rowUpdateAvailable.performClick()
        idle()
        return latestDialog()!!
    }

    /**
     * Assumes the dialog's view is a LinearLayout whose first child is the status TextView. Any
     * other layout fails with a ClassCastException.
     */
    private fun statusOf(dialog: AlertDialog) =
        ((shadowOf(dialog).view as LinearLayout).getChildAt(0) as TextView).text.toString()

    @Test
    fun aNewerVersionIsOfferedDownloadedVerifiedAndInstalled() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        publish(18, sha.uppercase())
        idle()
        assertEquals(View.VISIBLE, main.binding.rowUpdateAvailable.visibility)
        assertEquals("Update available — version 18\nFaster maps", main.binding.tvUpdateAvailable.text.toString())

        val dialog = openUpdateDialog(main)
        assertEquals("Update available", shadowOf(dialog).title.toString())
        forgetStartedActivities(main)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Without permission to install unknown apps, the first click only opens that system
        // setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)

        // The same button is clicked again once the permission is granted, and this time it starts
        // the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polled because the download finishes at no fixed time.
        idleUntil { statusOf(dialog) == "Ready to install. Confirm if Android asks you to." }
        // Shows that the download actually reached the local server.
        assertTrue(ranges.isNotEmpty())

        // The installer asks the driver to confirm through the session's status receiver.
        val session = app.packageManager.packageInstaller.mySessions.single()
        // FLAG_NO_CREATE returns the PendingIntent only if the app already made one for this
        // receiver, action and request code (the session id). Otherwise it returns null, and !!
        // fails the test.
        val status = PendingIntent.getBroadcast(app, session.sessionId,
            Intent(app, UpdateInstallReceiver::class.java).setAction("com.belredor.tempo.INSTALL_STATUS"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The installer sends STATUS_PENDING_USER_ACTION with a confirm intent when the user must
        // approve. The receiver is expected to start exactly that intent.
        status.send(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aDownloadWithAnotherDigestFails() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signIn()
        val main = launch(MainActivity::class.java).get()
        // A well-formed 64-digit digest that is not apk's, so the check after the download fails.
        publish(19, "00".repeat(32))
        idle()
        val dialog = openUpdateDialog(main)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A digest mismatch is reported with the same text as an incomplete download, and the
        // positive button becomes Retry.
        idleUntil { statusOf(dialog) == "The download was incomplete. Please try again." }
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // No installer session remains after a failed check.
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun theNextStartConfirmsAnInstalledUpdate() {
        // The previous build handed version 17 (this one) to the installer.
        app.getSharedPreferences("driver_update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("pending_update_version", 17L).commit()
        signIn()
        launch(MainActivity::class.java)
        // The pending version equals this build's, so the start-up check treats the update as
        // installed and names the version 1.2.2.
        assertTrue(ShadowToast.showedToast("Updated to version 1.2.2"))
    }

    @Test
    fun aDroppedDownloadResumesWhereItStopped() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Only the first request is cut, after 100,000 of the 300,000 bytes.
        dropAfter = 100_000
        val screen = launch(PhoneAuthActivity::class.java).get()
        var outcome = ""
        UpdateInstaller.start(screen, url, sha, 20L, object : UpdateInstaller.Listener {
            override fun onProgress(percent: Int, downloadedBytes: Long) = Unit
            override fun onNeedsPermission() { outcome = "permission" }
            override fun onFailed(reason: String) { outcome = reason }
            override fun onHandedToInstaller() { outcome = "installed" }
        })
        // The limit allows for two requests, the cut first one and the resumed one.
        idleUntil(15_000) { outcome.isNotEmpty() }
        assertEquals("installed", outcome)
        // The first request has no Range header and the second resumes at exactly byte 100000. The
        // outcome is "installed" only if the 100,000 kept bytes and the 200,000 resumed bytes hash
        // to sha.
        assertEquals(listOf("", "bytes=100000-"), ranges.toList())
    }
}
