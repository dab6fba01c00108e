package com.belredor.tempo

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J14: the account tab's details, links, problem report and logout. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {

    private fun account(main: MainActivity): MainActivity {
        main.binding.bottomNav.selectedItemId = R.id.nav_account
        forgetStartedActivities(main)
        return main
    }

    @Test
    fun theTabShowsThePhoneVersionAndLinks() {
        signIn("+919876500030")
        val main = account(launch(MainActivity::class.java).get())
        assertEquals(View.VISIBLE, main.binding.accountContent.visibility)
        assertEquals("+919876500030", main.binding.tvAccountPhone.text.toString())
        assertEquals("Version 1.2.2 (17)", main.binding.tvAppVersion.text.toString())
        main.binding.rowPrivacyPolicy.performClick()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://tempo.example/driver-privacy", view.dataString)
    }

    @Test
    fun reportingAProblemWritesFeedback() {
        val uid = signIn("+919876500031")
        val main = account(launch(MainActivity::class.java).get())
        main.binding.rowReportProblem.performClick()
        idle()
        assertEquals("Report a problem", shadowOf(latestDialog()).title.toString())
        confirmLatest()
        val report = (value(appRtdb.child("feedback")) as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("Map", "Map not loading", uid, "+919876500031"),
            listOf(report["category"], report["subcategory"], report["uid"], report["phone"]))
        assertEquals("Thanks! Your report was sent.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutIsRefusedDuringATrip() {
        val main = account(onTrip("a1"))
        main.binding.btnLogout.performClick()
        idle()
        val shown = ShadowDialog.getLatestDialog()
        assertEquals("Finish the trip first", shown.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun logoutSignsOutAndReturnsToSignIn() {
        val uid = signIn()
        val main = account(launch(MainActivity::class.java).get())
        main.binding.btnLogout.performClick()
        idle()
        confirmLatest()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(value(tempo.child("driverAvailability/$uid")))
        assertEquals(PhoneAuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
