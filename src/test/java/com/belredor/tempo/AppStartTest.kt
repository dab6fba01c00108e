package com.belredor.tempo

import android.content.Context
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the app does as it starts: config (J17), error log (J16), forced update before sign-in (J2). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    private fun errorLogs(): List<Map<*, *>> =
        (value(appRtdb.child("errorLogs")) as Map<*, *>? ?: emptyMap<Any, Any>()).values.map { it as Map<*, *> }

    @Test
    fun farePerKmFromAppConfigMovesTheFallbackFare() {
        configDb.child("appConfig/fare_per_km").setValue(50)
        signIn()
        launch(MainActivity::class.java)
        offer("r1", fare = null, distanceKm = 3.0)
        idle()
        assertEquals("₹150", offerDialog()!!.findViewById<TextView>(R.id.tvDialogFare).text.toString())
    }

    @Test
    fun environmentGuardIsQuietOnThisBuild() {
        // The app started signed out, so anything it logged would wait in the queue.
        val queue = RuntimeEnvironment.getApplication()
            .getSharedPreferences("tempo_error_queue", Context.MODE_PRIVATE).getString("pending", "")
        assertEquals("YOUR_PROJECT_ID", com.google.firebase.FirebaseApp.getInstance().options.projectId)
        assertFalse(queue!!.contains("EnvironmentGuard"))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun errorsQueueWhileSignedOutAndReachErrorLogsAfterSignIn() {
        ErrorLogger.log(IllegalStateException("lost signal"), "test.queued")
        idle()
        assertTrue(errorLogs().isEmpty())
        signInOnScreen("+919876500020")
        val uid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(errorLogs().any { it["tag"] == "test.queued" && it["uid"] == uid && it["message"] == "lost signal" })
    }

    @Test
    fun anUncaughtExceptionWritesAFatalEntry() {
        signIn()
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        idle()
        assertTrue(errorLogs().any { it["severity"] == "fatal" && it["message"] == "boom" })
    }

    @Test
    fun aPublishedMinimumAboveThisBuildBlocksSignIn() {
        val minVersion = AtomicInteger()
        val served = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/driver-latest.json") { ex ->
            val body = """{"min_version": ${minVersion.get()}, "url": "http://127.0.0.1/driver.apk", "sha256": "AB"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            served.incrementAndGet()
        }
        server.start()
        try {
            AppConfig.latestJsonUrl = "http://127.0.0.1:${server.address.port}/driver-latest.json"
            minVersion.set(17)
            launch(PhoneAuthActivity::class.java)
            idleUntil { served.get() == 1 }
            Thread.sleep(200)
            idle()
            assertNull(latestDialog())

            minVersion.set(18)
            launch(PhoneAuthActivity::class.java)
            idleUntil { latestDialog() != null }
            val dialog = latestDialog()!!
            assertEquals("Update required", shadowOf(dialog).title.toString())
            assertFalse(shadowOf(dialog).isCancelable)
        } finally {
            server.stop(0)
        }
    }
}
