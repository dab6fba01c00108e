/*
 * Checks what MainActivity does on launch with a users/<uid>/activeDriverHireId pointer. If the
 * pointer names an accepted request of this driver, the hire tab and trip card are restored. If it
 * names a cancelled request, the pointer is removed and the passengers tab is shown.
 */
package com.belredor.tempo

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12: a relaunch rebinds this driver's accepted trip, or drops a pointer to a finished one. */
@RunWith(RobolectricTestRunner::class)
class RestoreTripTest : AppTest() {

    @Test
    fun relaunchRebindsTheDriversAcceptedTrip() {
        // onTrip writes an accepted request with fare 120 and the driver's pointer before
        // launching.
        val main = onTrip("r7")
        assertEquals("r7", main.activeHireRequestId)
        assertEquals(R.id.nav_hire, main.binding.bottomNav.selectedItemId)
        assertEquals(View.VISIBLE, main.binding.cardHireDetails.visibility)
        assertEquals("+919800000002", main.binding.tvHirePassengerPhone.text.toString())
        assertEquals("₹120", main.binding.tvHireDriverFare.text.toString())
    }

    @Test
    fun aPointerToACancelledRequestIsRemoved() {
        val uid = signIn()
        // The request was accepted by this uid but is now cancelled, so the pointer written next
        // should not be followed.
        tempo.child("hireRequests/r8").setValue(mapOf("status" to "cancelled", "acceptedByUid" to uid, "originLat" to 27.56, "originLng" to 93.82))
        tempo.child("users/$uid/activeDriverHireId").setValue("r8")
        val main = launch(MainActivity::class.java).get()

        // The pointer is cleared both in the database and in the activity's own state.
        assertNull(value(tempo.child("users/$uid/activeDriverHireId")))
        assertNull(main.activeHireRequestId)
        assertEquals(R.id.nav_passengers, main.binding.bottomNav.selectedItemId)
    }
}
