package com.belredor.tempo

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J5: a location fix puts the driver at the nearer station; a refused permission says how to fix it. */
@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTest() {

    @Test
    fun aFixAndTheTestBroadcastSetTheDriversStation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.DUMP)
        val uid = signIn()
        launch(MainActivity::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 27.5420; longitude = 93.8150; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
        assertEquals("hapoli", value(tempo.child("driverAvailability/$uid/cluster")))

        app.sendBroadcast(Intent("com.belredor.tempo.SET_FAKE_LOC").putExtra("zone", "old_ziro"))
        idle()
        assertEquals("old_ziro", value(tempo.child("driverAvailability/$uid/cluster")))
        assertEquals("Test position: old_ziro", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedPermissionLeadsToTheAppsSettings() {
        signIn()
        // The permission prompt comes back without a grant.
        val main = launch(MainActivity::class.java).get()
        assertEquals("Location is blocked", shadowOf(latestDialog()).title.toString())
        generateSequence { shadowOf(main).nextStartedActivity }.toList()
        confirmLatest()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
