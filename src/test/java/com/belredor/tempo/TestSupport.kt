/*
 * Base class for the app's Robolectric tests. Before each test it signs out, empties the three
 * databases and resets the static state in MainActivity, AppConfig and HireRinger. After each test
 * it destroys every activity built through launch. The helpers play both sides: offer and onTrip
 * write the passenger's data under tempo, while signIn and signInOnScreen take the driver through
 * phone auth. Reads and actions end with idle() so that main-looper callbacks have run before the
 * test asserts.
 */
package com.belredor.tempo

import android.app.Activity
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.Shadows.shadowOf

/** Shared set-up: a clean database and sign-in state, activities torn down after each test. */
abstract class AppTest {
    /**
     * Every controller built by launch is kept here so tearDownActivities can destroy it.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /** The trees the app writes to; a test plays the passenger's side through [tempo]. */
    val tempo: DatabaseReference get() = FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
    /**
     * These two databases are emptied before each test together with tempo.
     */
    val appRtdb: DatabaseReference get() = FirebaseDatabase.getInstance("https://app-rtdb.example").reference
    val configDb: DatabaseReference get() = FirebaseDatabase.getInstance("https://app-config-db.example").reference

    @Before
    fun cleanState() {
        // Signing out first means a test has no user until it signs one in.
        FirebaseAuth.getInstance().signOut()
        listOf(tempo, appRtdb, configDb).forEach { it.removeValue() }
        // Static fields outlive a test, so the values tests rely on are reset here, e.g. farePerKm
        // is 30 for RulesTest's fare figures.
        MainActivity.isInForeground = false
        AppConfig.farePerKm = 30
        AppConfig.driverLatestVersion = 0
        AppConfig.driverUpdateUrl = ""
        AppConfig.driverApkSha256 = ""
        AppConfig.driverRolloutUids = ""
        AppConfig.driverUpdateNotes = ""
        // A fixed local URL, so every test starts from the same value.
        AppConfig.latestJsonUrl = "http://127.0.0.1:9/none.json"
        // Ringing left over from an earlier test would otherwise leak into isRinging checks.
        HireRinger.stop()
        idle()
    }

    @After
    fun tearDownActivities() {
        // runCatching lets one controller's failing lifecycle step leave the teardown of the
        // others unaffected.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        idle()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: android.content.Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { controllers += it; idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Forgets the activities [activity] has started so far, so the next one read is the test's own. */
    fun forgetStartedActivities(activity: Activity) {
        // toList() drains the queue; the list itself is discarded.
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()
    }

    /** Runs the main looper until [done] holds; background work (threads, executors) may feed it. */
    fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
        // The deadline is wall-clock time, because the waited-for work runs off the main looper.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            // Throws IllegalStateException after timeoutMs; it sleeps 10 ms between polls.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** The value now at [ref], read through the database's own get(). */
    fun value(ref: DatabaseReference): Any? = ref.get().also { idle() }.result.value

    /** The passenger's side: a fresh pending hire request [id] in /hireRequests. */
    fun offer(id: String, fare: Int? = 100, distanceKm: Double = 2.0, extra: Map<String, Any> = emptyMap()) {
        // The defaults describe a pending request made just now, with fare 100 and 2.0 km.
        val request = mutableMapOf<String, Any>(
            "status" to "pending", "timestamp" to System.currentTimeMillis(), "destName" to "Old Ziro Market",
            "distanceKm" to distanceKm, "passengerPhone" to "+919800000001",
            "originLat" to 27.5601, "originLng" to 93.8201,
        )
        // A null fare leaves the key absent rather than writing null.
        fare?.let { request["fare"] = it }
        // With request + extra, extra wins on a shared key; OfferTest uses this to back-date the
        // timestamp or set a cluster.
        tempo.child("hireRequests").child(id).setValue(request + extra)
    }

    /** The platform AlertDialog shown last. */
    fun latestDialog(): android.app.AlertDialog? =
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog?

    /** The hire offer dialog on screen, if any. */
    fun offerDialog(): android.app.Dialog? = org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && it.findViewById<android.view.View>(R.id.tvDialogDest) != null }

    /** Signs [phone] in on the phone sign-in screen, as a driver would. */
    fun signInOnScreen(phone: String): PhoneAuthActivity {
        // Goes through the same send-then-verify steps as a driver would, idling after each click
        // so the code is logged before it is read.
        val screen = launch(PhoneAuthActivity::class.java).get()
        screen.findViewById<android.widget.EditText>(R.id.etPhone).setText(phone)
        screen.findViewById<android.view.View>(R.id.btnSendOtp).performClick()
        idle()
        screen.findViewById<android.widget.EditText>(R.id.etOtp).setText(lastSentCode())
        screen.findViewById<android.view.View>(R.id.btnVerifyOtp).performClick()
        idle()
        return screen
    }

    /** A signed-in driver relaunched onto an accepted trip (request [id], pickup near Hapoli). */
    fun onTrip(id: String): MainActivity {
        val uid = signIn()
        // The request is written before the pointer to it, so the pointer never names a request
        // that is missing; the activity is launched last.
        tempo.child("hireRequests").child(id).setValue(mapOf(
            "status" to "accepted", "acceptedByUid" to uid, "originLat" to 27.5601, "originLng" to 93.8201,
            "destName" to "Hapoli", "fare" to 120, "passengerPhone" to "+919800000002",
        ))
        tempo.child("users").child(uid).child("activeDriverHireId").setValue(id)
        return launch(MainActivity::class.java).get()
    }

    /** Taps the positive button of the confirmation dialog shown last (platform or AppCompat). */
    fun confirmLatest() {
        // Both dialog classes are handled; any other dialog type is left untouched, though idle
        // still runs.
        when (val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    /** The last one-time code the sign-in stand-in "sent" (it writes it to the log). */
    fun lastSentCode(): String =
        ShadowLog.getLogsForTag("FirebaseAuth").last().msg.takeLast(6)

    /** Signs [phone] in through the phone sign-in flow; returns the driver's uid. */
    fun signIn(phone: String = "+919876500001"): String {
        // Set by onCodeSent and read after the idle below.
        var verificationId: String? = null
        PhoneAuthProvider.verifyPhoneNumber(
            PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance()).setPhoneNumber(phone)
                .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) = Unit
                    // Rethrowing makes a failed verification fail the test.
                    override fun onVerificationFailed(e: FirebaseException) = throw e
                    override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                        verificationId = id
                    }
                }).build()
        )
        // Runs the verification callbacks; the !! below fails if onCodeSent was never called.
        idle()
        // The credential pairs the verification id with the last code in the log, which
        // lastSentCode takes as the final six characters of the last FirebaseAuth log entry.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, lastSentCode()))
        idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }
}
