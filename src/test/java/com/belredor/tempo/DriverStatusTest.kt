package com.belredor.tempo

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

/** J6 status buttons and J7 the available-for-hire switch. */
@RunWith(RobolectricTestRunner::class)
class DriverStatusTest : AppTest() {

    @Test
    fun statusButtonsWriteTheStatusAndOnlyWaitingIsAvailable() {
        val uid = signIn()
        val main = launch(MainActivity::class.java).get()
        main.binding.btnStatusFilling.performClick()
        idle()
        assertEquals("filling", value(tempo.child("driverAvailability/$uid/status")))
        assertEquals(false, value(tempo.child("driverAvailability/$uid/available")))
        assertFalse(main.binding.switchHireAvailable.isChecked)

        main.binding.btnStatusWaiting.performClick()
        idle()
        assertEquals("waiting", value(tempo.child("driverAvailability/$uid/status")))
        assertEquals(true, value(tempo.child("driverAvailability/$uid/available")))
    }

    @Test
    fun theSwitchTurnsOffersAndTheServiceOffAndOn() {
        val app = RuntimeEnvironment.getApplication()
        val uid = signIn()
        val main = launch(MainActivity::class.java).get()
        main.binding.switchHireAvailable.performClick()
        idle()
        assertEquals(false, value(tempo.child("driverAvailability/$uid/available")))
        assertEquals(DriverForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        offer("sw1")
        idle()
        assertNull(offerDialog())

        generateSequence { shadowOf(app).nextStartedService }.toList()
        main.binding.switchHireAvailable.performClick()
        idle()
        assertEquals(true, value(tempo.child("driverAvailability/$uid/available")))
        val idleMode = shadowOf(app).nextStartedService
        assertEquals(DriverForegroundService::class.java.name, idleMode.component!!.className)
        assertFalse(idleMode.hasExtra("track_request_id"))
        assertNotNull(offerDialog())
        assertTrue(HireRinger.isRinging())
    }
}
