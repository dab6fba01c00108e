/*
 * Opens MainActivity for a signed-in driver and inspects the map through
 * SupportMapFragment.getMapAsync. It checks the station markers, the two route polylines, the
 * selected tab, tab visibility and the route cache. The mapOf helper is shared with
 * PassengersTest.
 */
package com.belredor.tempo

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J3: signed in, the main screen opens on the passengers tab with the stations and both routes. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun opensOnPassengersTabWithStationsAndRoutes() {
        signIn()
        val main = launch(MainActivity::class.java).get()
        val map = mapOf(main)
        // Routes arrive from background work, so this polls until two polylines exist instead of
        // idling once.
        idleUntil { map.polylines.size == 2 }

        assertEquals(listOf("Old Ziro Station", "Hapoli Station"), map.markers.map { it.title })
        assertEquals(R.id.nav_passengers, main.binding.bottomNav.selectedItemId)
        assertEquals(View.VISIBLE, main.binding.hireToggleBar.visibility)
        assertEquals(View.GONE, main.binding.accountContent.visibility)
        // Both routes run from Hapoli to Old Ziro, and the set is cached for the next launch.
        val route = map.polylines[0].points
        // The first and last points of the route are compared on latitude only, within 1e-5.
        assertEquals(27.54048, route.first().latitude, 1e-5)
        assertEquals(27.59193, route.last().latitude, 1e-5)
        assertNotNull(RouteCache.get(main))
    }

    companion object {
        /**
         * getMapAsync delivers its callback through the main looper, and the idle below runs it so
         * that map is set before returning. The !! fails if the map never arrived.
         */
        fun mapOf(main: MainActivity): GoogleMap {
            var map: GoogleMap? = null
            (main.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            return map!!
        }
    }
}
