/*
 * Writes passenger entries under /passengers and checks the markers and counts that MainActivity
 * derives from them. An entry counts only while active and recent. The per-destination counts feed
 * a "need N more" line that turns into "Ready to go" once enough passengers are waiting.
 */
package com.belredor.tempo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4: fresh, active passengers in /passengers become markers and counts; others are skipped. */
@RunWith(RobolectricTestRunner::class)
class PassengersTest : AppTest() {

    /**
     * Every passenger sits at the same point; only age, active and destination differ. The
     * timestamp is ageMs before now.
     */
    private fun passenger(destination: String, ageMs: Long = 0, active: Boolean = true) = mapOf(
        "lat" to 27.55, "lng" to 93.82, "timestamp" to System.currentTimeMillis() - ageMs,
        "active" to active, "destination" to destination,
    )

    @Test
    fun freshPassengersAreCountedUntilTheVehicleIsFull() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        // "stale" is six minutes old and "off" is inactive, so only a, b and c should be counted.
        tempo.child("passengers").setValue(mapOf(
            "a" to passenger("Old Ziro"), "b" to passenger("Old Ziro"), "c" to passenger("Hapoli"),
            "stale" to passenger("Hapoli", ageMs = 6 * 60_000), "off" to passenger("Old Ziro", active = false),
        ))
        idle()
        val map = MainScreenTest.mapOf(main)
        // drop(2) skips the two station markers, which MainScreenTest shows come first.
        assertEquals(listOf("To Ziro", "To Ziro", "To Hapoli"), map.markers.drop(2).map { it.title })
        assertEquals("3", main.binding.tvPassengerCount.text.toString())
        assertEquals("2", main.binding.tvOldZiroCount.text.toString())
        assertEquals("1", main.binding.tvHapoliCount.text.toString())
        // Three counted passengers give "Need 2 more", so five are needed in all.
        assertEquals("Need 2 more  ·  Old Ziro 2  ·  Hapoli 1", main.binding.tvNeedMore.text.toString())

        tempo.child("passengers/d").setValue(passenger("Hapoli"))
        tempo.child("passengers/e").setValue(passenger("Hapoli"))
        tempo.child("passengers/a").removeValue()
        idle()
        // After adding d and e and removing a, Old Ziro has 1 and Hapoli has 3, making 4 in all
        // and one more needed.
        assertEquals("Need 1 more  ·  Old Ziro 1  ·  Hapoli 3", main.binding.tvNeedMore.text.toString())
        // Two station markers plus four passenger markers make 6, so the removed passenger's
        // marker is gone.
        assertEquals(6, map.markers.size)
        tempo.child("passengers/f").setValue(passenger("Old Ziro"))
        idle()
        // f brings the total to five (Old Ziro 2, Hapoli 3), which switches the line to "Ready to
        // go".
        assertEquals("Ready to go  ·  Old Ziro 2  ·  Hapoli 3", main.binding.tvNeedMore.text.toString())
    }
}
