/*
 * Plays the passenger's side by writing pending requests under hireRequests with offer, then
 * checks the offer dialog and HireRinger. Only one dialog shows at a time: a second offer waits
 * until the first is resolved. A request's age, and the station it is marked for, decide whether
 * it is shown at all. The SET_FAKE_LOC broadcast fixes the driver's own station for that check.
 */
package com.belredor.tempo

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J8: a pending request rings as an offer; one offer at a time, and only the ones still open. */
@RunWith(RobolectricTestRunner::class)
class OfferTest : AppTest() {

    /**
     * Reads a field of the offer dialog now on screen. The !! fails the test if no offer is
     * showing.
     */
    private fun text(id: Int) = offerDialog()!!.findViewById<TextView>(id).text.toString()

    @Test
    fun anOfferRingsWithItsDetailsAndTheNextWaitsItsTurn() {
        signIn()
        launch(MainActivity::class.java)
        // Fare 150 and 3.2 km are expected to show as "₹150" and "~3.2 km". o2 takes the helper's
        // defaults of fare 100 and 2.0 km.
        offer("o1", fare = 150, distanceKm = 3.2)
        offer("o2")
        idle()
        assertEquals("Old Ziro Market", text(R.id.tvDialogDest))
        assertEquals("~3.2 km", text(R.id.tvDialogDist))
        assertEquals("₹150", text(R.id.tvDialogFare))
        assertEquals("+919800000001", text(R.id.tvDialogPhone))
        assertEquals("o1", HireRinger.ringingFor)

        val first = offerDialog()!!
        // Volume-down silences the ringing but leaves the dialog open.
        first.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(HireRinger.isRinging())
        assertTrue(first.isShowing)

        // Declining asks first; only the confirmation closes the offer.
        first.findViewById<Button>(R.id.btnDialogDecline).performClick()
        idle()
        assertTrue(first.isShowing)
        assertEquals("Decline this request?", shadowOf(latestDialog()).title.toString())
        confirmLatest()
        assertFalse(first.isShowing)
        assertEquals("o2", HireRinger.ringingFor)
        // Once o1 is declined, o2's dialog takes its place and shows the default fare of 100.
        assertEquals("₹100", text(R.id.tvDialogFare))
    }

    @Test
    fun staleAndOtherStationRequestsAreHeldBack() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.DUMP)
        signIn()
        launch(MainActivity::class.java)
        // The driver is placed at hapoli, so a request marked old_ziro counts as the other
        // station's.
        app.sendBroadcast(Intent("com.belredor.tempo.SET_FAKE_LOC").putExtra("zone", "hapoli"))
        idle()
        // A request three minutes old is expected never to be offered.
        offer("stale1", extra = mapOf("timestamp" to System.currentTimeMillis() - 3 * 60_000))
        // A request for the other station, a moment before its minute there is up.
        offer("far1", extra = mapOf("cluster" to "old_ziro", "timestamp" to System.currentTimeMillis() - 59_700))
        idle()
        assertNull(offerDialog())

        // The other station had its minute: the request comes to this driver.
        Thread.sleep(400)
        // far1 was 59.7 s old when written. The real 400 ms sleep carries it past a minute (59.7 +
        // 0.4 = 60.1 s), and idleFor then runs any main-looper work delayed up to one second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertNotNull(offerDialog())
        assertEquals("far1", HireRinger.ringingFor)
    }

    @Test
    fun aWithdrawnOfferClosesWithItsMessage() {
        signIn()
        launch(MainActivity::class.java)
        offer("w1")
        idle()
        val dialog = offerDialog()!!
        // Setting the status to cancelled, as the passenger would, is expected to close the
        // dialog, toast and stop the ringing.
        tempo.child("hireRequests/w1/status").setValue("cancelled")
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("The passenger cancelled this request.", ShadowToast.getTextOfLatestToast())
        assertFalse(HireRinger.isRinging())
    }
}
