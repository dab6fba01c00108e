/*
 * Calls AppConfig, ErrorLogger and HireRinger directly, without launching any activity. They rely
 * on AppTest.cleanState to reset the static config and stop the ringer before each test. Each test
 * sets the fields it depends on itself, because those fields persist between tests.
 */
package com.belredor.tempo

import android.content.Context
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: fares, update gating, the error queue's cap, silenced offers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    @Test
    fun theFallbackFareRoundsUpToFiveAboveAFloorOf80() {
        // With farePerKm 30 from cleanState: 1.0 km gives 30, raised to the floor of 80; 2.9 km
        // gives 87, rounded up to 90; 4.0 km gives exactly 120; 4.1 km gives 123, rounded up to
        // 125.
        assertEquals(80, AppConfig.fallbackFare(1.0))
        assertEquals(90, AppConfig.fallbackFare(2.9))
        assertEquals(120, AppConfig.fallbackFare(4.0))
        assertEquals(125, AppConfig.fallbackFare(4.1))
    }

    @Test
    fun anOptionalUpdateNeedsANewerVersionALinkAndTheRollout() {
        AppConfig.driverLatestVersion = 17
        AppConfig.driverUpdateUrl = "http://127.0.0.1/driver.apk"
        // The same version as the installed one (17) offers no update.
        assertFalse(AppConfig.optionalUpdateAvailable(17, "a"))
        AppConfig.driverLatestVersion = 18
        // A null uid passes here because driverRolloutUids is still empty from cleanState, so an
        // empty list does not gate the update.
        assertTrue(AppConfig.optionalUpdateAvailable(17, null))
        AppConfig.driverUpdateUrl = " "
        // A blank update link disables the offer even though a newer version exists.
        assertFalse(AppConfig.optionalUpdateAvailable(17, "a"))

        // Entries are trimmed and blank ones are dropped, so "a" and "b" are in the rollout, while
        // "c" and a null uid are not.
        AppConfig.driverRolloutUids = " a, ,b "
        assertEquals(listOf(true, true, false, false), listOf("a", "b", "c", null).map { AppConfig.isInRollout(it) })
    }

    @Test
    fun theErrorQueueKeepsTheNewestTwenty() {
        // Twenty-five entries are logged, so the oldest five, e0 to e4, are expected to be
        // dropped.
        repeat(25) { ErrorLogger.log(IllegalStateException("e$it"), "cap") }
        val queued = JSONArray(RuntimeEnvironment.getApplication()
            .getSharedPreferences("tempo_error_queue", Context.MODE_PRIVATE).getString("pending", "[]"))
        assertEquals(20, queued.length())
        assertEquals("e5", queued.getJSONObject(0).getString("message"))
        assertEquals("e24", queued.getJSONObject(19).getString("message"))
    }

    @Test
    fun aResolvedOfferNeverRingsAgainWhileRemembered() {
        val app = RuntimeEnvironment.getApplication()
        // Stopping an id that never rang still marks it resolved, so the start below stays silent.
        HireRinger.stopFor("rule-0")
        HireRinger.start(app, "rule-0", 0)
        assertFalse(HireRinger.isRinging())

        HireRinger.start(app, "rule-1", 0)
        // silenceFromVolumeKey returns true only when something was ringing; the second call finds
        // nothing to silence.
        assertTrue(HireRinger.silenceFromVolumeKey())
        assertFalse(HireRinger.silenceFromVolumeKey())
        // An offer silenced by the volume key counts as resolved and does not ring again.
        HireRinger.start(app, "rule-1", 0)
        assertFalse(HireRinger.isRinging())

        // Only the last twenty resolved ids are remembered.
        (2..20).forEach { HireRinger.stopFor("rule-$it") }
        // Resolved ids are now rule-0, rule-1 and rule-2 to rule-20, which is 21 in all. The
        // oldest, rule-0, has been pushed out and rings again.
        HireRinger.start(app, "rule-0", 0)
        assertTrue(HireRinger.isRinging())
    }
}
