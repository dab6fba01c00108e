package com.belredor.tempo

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J9: accepting an offer claims the request in a transaction, or loses it to another driver. */
@RunWith(RobolectricTestRunner::class)
class HireAcceptTest : AppTest() {

    @Test
    fun acceptingAPendingRequestWinsTheTrip() {
        val uid = signIn("+919876500010")
        val main = launch(MainActivity::class.java).get()
        offer("r1")
        offer("r2")
        idle()
        val dialog = offerDialog()!!
        dialog.findViewById<Button>(R.id.btnDialogAccept).performClick()
        idle()

        assertEquals("accepted", value(tempo.child("hireRequests/r1/status")))
        assertEquals(uid, value(tempo.child("hireRequests/r1/acceptedByUid")))
        assertEquals("+919876500010", value(tempo.child("hireRequests/r1/driverPhone")))
        assertEquals("r1", value(tempo.child("users/$uid/activeDriverHireId")))
        assertEquals(R.id.nav_hire, main.binding.bottomNav.selectedItemId)
        assertEquals(View.VISIBLE, main.binding.cardHireDetails.visibility)
        assertEquals("Old Ziro Market", main.binding.tvHireDestDisplay.text.toString())
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()
        assertEquals("r1", started.last().getStringExtra("track_request_id"))
        // The second offer was queued behind the first and is dropped with the trip accepted.
        assertNull(offerDialog())
        assertEquals("pending", value(tempo.child("hireRequests/r2/status")))
    }

    @Test
    fun aRequestArrivingWhileTheAcceptIsOnItsWayIsNotOffered() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        offer("r1")
        idle()
        // Accept closes the offer, then claims it; r2 lands before the server answers the claim.
        offerDialog()!!.dismiss()
        idle()
        offer("r2")
        main.acceptHireRequest("r1", "Old Ziro Market", 100, "+919800000001", 27.5601, 93.8201, 2.0)
        idle()

        assertEquals("r1", main.activeHireRequestId)
        assertNull(offerDialog())
    }

    @Test
    fun acceptingARequestAnotherDriverTookLoses() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        offer("r1")
        idle()
        // The other driver's accept lands before this driver's transaction runs.
        tempo.child("hireRequests/r1").updateChildren(mapOf("status" to "accepted", "acceptedByUid" to "other-driver"))
        offerDialog()!!.findViewById<Button>(R.id.btnDialogAccept).performClick()
        idle()

        assertEquals("Another driver accepted first. Request taken.", ShadowToast.getTextOfLatestToast())
        assertEquals("other-driver", value(tempo.child("hireRequests/r1/acceptedByUid")))
        assertNull(main.activeHireRequestId)
    }
}
