/*
 * Exercises the driver's location handling under Robolectric. A simulated GPS fix, or the
 * SET_FAKE_LOC broadcast, moves the driver's cluster under driverAvailability. The permission
 * prompts that MainActivity opens are answered by hand. nextPrompt takes the next
 * REQUEST_PERMISSIONS intent from the queue of activities started for a result. answer grants the
 * names in the shadow application only on a grant, then delivers the result intent, so later
 * permission checks agree with the reply. Each test signs in before launching, because a
 * signed-out MainActivity finishes and hands over to phone sign-in.
 */
package com.belredor.tempo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J5: a location fix puts the driver at the nearer station; a refused permission says how to fix it. */
@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTest() {

    /** A platform location fix near Hapoli station, as the host's GPS provider gives it. */
    private fun fixNearHapoli() {
        // The fix is stamped with the current time and lies near Hapoli, so the tests expect the
        // cluster to become "hapoli".
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 27.5420; longitude = 93.8150; time = System.currentTimeMillis() }
        // simulateLocation goes through the shadow LocationManager to the listeners the app
        // registered. idle() then runs the main-looper callbacks and database writes they post.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
    }

    @Test
    fun aFixAndTheTestBroadcastSetTheDriversStation() {
        val app = RuntimeEnvironment.getApplication()
        // DUMP is granted before SET_FAKE_LOC is sent, just as OfferTest does before the same
        // broadcast.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.DUMP)
        val uid = signIn()
        launch(MainActivity::class.java)
        fixNearHapoli()
        assertEquals("hapoli", value(tempo.child("driverAvailability/$uid/cluster")))

        // The broadcast names a zone directly and replaces the GPS-derived cluster. The toast
        // checked below shows that it was handled.
        app.sendBroadcast(Intent("com.belredor.tempo.SET_FAKE_LOC").putExtra("zone", "old_ziro"))
        idle()
        assertEquals("old_ziro", value(tempo.child("driverAvailability/$uid/cluster")))
        assertEquals("Test position: old_ziro", ShadowToast.getTextOfLatestToast())
    }

    /** The next permission prompt that MainActivity opened, not yet looked at. */
    private fun nextPrompt(main: MainActivity): Intent =
        generateSequence { shadowOf(main).nextStartedActivityForResult }
            .map { it.intent }.first { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** Answers [prompt] as the host does: the REQUEST_PERMISSIONS result delivered to the activity. */
    private fun answer(main: MainActivity, prompt: Intent, result: Int) {
        // The names come from the prompt itself, so the reply always matches what was asked, in
        // the same order.
        val names = asks(prompt).toTypedArray()
        // Only a grant changes the shadow application's permission state. A denial leaves the
        // permissions ungranted, which is how a refusal looks to later checks.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main.application).grantPermissions(*names)
        // The results array repeats the single result for every name. For example, two location
        // names answered with PERMISSION_DENIED give [-1, -1].
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        idle()
    }

    /**
     * The !! fails the test if the prompt carries no names extra.
     */
    private fun asks(prompt: Intent) = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()

    @Test
    fun aNewInstallAsksForLocationFirstThenForNotifications() {
        val uid = signIn()
        val main = launch(MainActivity::class.java).get()
        val prompt = nextPrompt(main)
        // Fine and coarse location are asked together in one prompt, fine first.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asks(prompt))
        answer(main, prompt, PackageManager.PERMISSION_GRANTED)
        // The notification prompt only appears after the location prompt has been answered.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asks(nextPrompt(main)))

        fixNearHapoli()
        assertEquals("hapoli", value(tempo.child("driverAvailability/$uid/cluster")))
    }

    @Test
    fun aRefusedPermissionLeadsToTheAppsSettings() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        val prompt = nextPrompt(main)
        // No explanation dialog is shown before the refusal, only after it.
        assertNull(latestDialog())
        answer(main, prompt, PackageManager.PERMISSION_DENIED)
        assertEquals("Location is blocked", shadowOf(latestDialog()).title.toString())
        // Draining the started-activity queue first makes nextStartedActivity below return the
        // settings intent rather than an earlier prompt.
        forgetStartedActivities(main)
        confirmLatest()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
