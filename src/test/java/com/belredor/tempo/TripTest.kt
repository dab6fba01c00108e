/*
 * Drives an accepted trip, set up with onTrip, through the trip card's buttons, location sharing
 * and the passenger's cancellation. It checks each action's writes under hireRequests,
 * hireHistory, hireDriverLoc and users, and the activity's resulting state. The history dialog is
 * read from the tab's history button, for a list of trips and for an empty one.
 */
package com.belredor.tempo

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J10 the trip card's call / complete / cancel, the passenger cancelling, and J11 trip history. */
@RunWith(RobolectricTestRunner::class)
class TripTest : AppTest() {

    @Test
    fun callDialsThePassenger() {
        // The started-activity queue is drained first, so the next read is the dial intent.
        val main = onTrip("t1")
        forgetStartedActivities(main)
        main.binding.btnCallPassenger.performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+919800000002", dial.dataString)
    }

    @Test
    fun theTripSharesEachLocationFixWithThePassenger() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        onTrip("t5")
        // Robolectric records started services without running them. The last recorded intent is
        // used to build DriverForegroundService by hand.
        val track = generateSequence { shadowOf(app).nextStartedService }.last()
        // startCommand(0, 1) passes flags 0 and start id 1.
        org.robolectric.Robolectric.buildService(DriverForegroundService::class.java, track).create().startCommand(0, 1)
        val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER)
            .apply { latitude = 27.57; longitude = 93.83; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
        idle()
        // The shared fix is read back from hireDriverLoc/<request id>.
        val shared = value(tempo.child("hireDriverLoc/t5")) as Map<*, *>
        assertEquals(listOf(27.57, 93.83), listOf(shared["lat"], shared["lng"]))
    }

    @Test
    fun completingRecordsTheTripAndMakesTheDriverAvailableAgain() {
        val main = onTrip("t2")
        val uid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
        // A driver location is stored first so that its removal on completion can be checked.
        tempo.child("hireDriverLoc/t2").setValue(mapOf("lat" to 27.55, "lng" to 93.82))
        main.binding.btnCompleteHire.performClick()
        idle()
        // Completing asks for confirmation; only the confirmation performs it.
        confirmLatest()

        assertEquals("completed", value(tempo.child("hireRequests/t2/status")))
        val record = value(tempo.child("hireHistory/driver/$uid/t2")) as Map<*, *>
        // The database returns whole numbers as Long, hence 120L for the fare.
        assertEquals(listOf("Hapoli", 120L, "completed", "+919800000002"),
            listOf(record["destName"], record["fare"], record["status"], record["passengerPhone"]))
        assertNull(value(tempo.child("hireDriverLoc/t2")))
        assertNull(value(tempo.child("users/$uid/activeDriverHireId")))
        assertNull(main.activeHireRequestId)
        assertEquals(R.id.nav_passengers, main.binding.bottomNav.selectedItemId)
        // The driver is marked available again after completing.
        assertEquals(true, value(tempo.child("driverAvailability/$uid/available")))
    }

    @Test
    fun cancellingMarksTheHireCancelled() {
        val main = onTrip("t3")
        main.binding.btnCancelActiveHire.performClick()
        idle()
        // Cancelling also needs confirmation.
        confirmLatest()
        assertEquals("cancelled", value(tempo.child("hireRequests/t3/status")))
        assertNull(main.activeHireRequestId)
    }

    @Test
    fun thePassengerCancellingClearsTheTrip() {
        val main = onTrip("t4")
        // The passenger's side writes the cancellation directly to the request.
        tempo.child("hireRequests/t4/status").setValue("cancelled")
        idle()
        assertEquals("Passenger cancelled the hire.", ShadowToast.getTextOfLatestToast())
        assertNull(main.activeHireRequestId)
        assertEquals(View.GONE, main.binding.cardHireDetails.visibility)
    }

    @Test
    fun historyListsTheTripsNewestFirst() {
        val uid = signIn()
        // h2 has the later timestamp, so it is expected first. A cancelled trip shows ❌ and a
        // completed one ✅. "Trip to Hapoli" is expected to show as "Hapoli".
        tempo.child("hireHistory/driver/$uid").setValue(mapOf(
            "h1" to mapOf("destName" to "Trip to Hapoli", "fare" to 90, "timestamp" to 1_000L, "status" to "completed", "passengerPhone" to "+911"),
            "h2" to mapOf("destName" to "Old Ziro", "fare" to 110, "timestamp" to 2_000L, "status" to "cancelled", "passengerPhone" to "+912"),
        ))
        val main = launch(MainActivity::class.java).get()
        main.binding.bottomNav.selectedItemId = R.id.nav_hire
        main.binding.btnDriverHireHistory.performClick()
        idle()
        // The rows are the text views in the first child of the dialog's view.
        val list = (shadowOf(latestDialog()).view as ViewGroup).getChildAt(0) as ViewGroup
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(2, rows.size)
        assertTrue(rows[0].startsWith("❌  Old Ziro  —  ₹110"))
        assertTrue(rows[1].startsWith("✅  Hapoli  —  ₹90"))
    }

    @Test
    fun anEmptyHistorySaysSo() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        main.binding.bottomNav.selectedItemId = R.id.nav_hire
        main.binding.btnDriverHireHistory.performClick()
        idle()
        // With no history, the dialog shows a message instead of rows.
        assertEquals("No completed trips yet.", shadowOf(latestDialog()).message.toString())
    }
}
