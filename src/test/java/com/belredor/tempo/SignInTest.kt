/*
 * Walks the signed-out start and the phone sign-in screen. A launch of MainActivity finishes and
 * starts PhoneAuthActivity. That screen checks the number, shows the code field after a send, and
 * signs in only with the sent code. It then starts MainActivity and finishes. lastSentCode reads
 * the code that was sent from the log.
 */
package com.belredor.tempo

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.belredor.tempo.databinding.ActivityPhoneAuthBinding
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1: a signed-out launch goes to phone sign-in; number + code sign in, bad input is refused. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Test
    fun phoneAndCodeSignTheDriverIn() {
        // The package's launch intent is used, as the home screen would send it.
        val launcher = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.belredor.tempo")!!
        val main = launch(MainActivity::class.java, launcher).get()
        // With no signed-in user, MainActivity finishes at once and starts PhoneAuthActivity.
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(PhoneAuthActivity::class.java.name, next.component!!.className)

        val auth = launch(PhoneAuthActivity::class.java, next).get()
        // The binding is attached to the first child of the content view, which is the screen's
        // inflated layout.
        val b = ActivityPhoneAuthBinding.bind(auth.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        // Sending with an empty number sets an error on the phone field.
        b.btnSendOtp.performClick()
        assertEquals("Enter your phone number.", b.tilPhone.error)

        // A local number with a space is accepted; the assertion on phoneNumber below shows it
        // normalised with the +91 prefix.
        b.etPhone.setText("98765 00002")
        b.btnSendOtp.performClick()
        idle()
        assertEquals(View.VISIBLE, b.tilOtp.visibility)
        val code = lastSentCode()

        // Chooses a six-digit code that is certain to differ from the one sent.
        b.etOtp.setText(if (code == "000000") "111111" else "000000")
        b.btnVerifyOtp.performClick()
        idle()
        assertTrue(b.tvStatus.text.startsWith("Wrong code"))
        // A wrong code leaves no signed-in user.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)

        b.etOtp.setText(code)
        b.btnVerifyOtp.performClick()
        idle()
        assertEquals("+919876500002", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertTrue(auth.isFinishing)
    }

    @Test
    fun aMalformedNumberIsRefusedWithTheServiceMessage() {
        // An empty intent is enough to open the sign-in screen directly.
        val auth = launch(PhoneAuthActivity::class.java, Intent()).get()
        val b = ActivityPhoneAuthBinding.bind(auth.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        b.etPhone.setText("+12")
        b.btnSendOtp.performClick()
        idle()
        // The auth service's message is shown as the phone field's error, and the code field stays
        // hidden.
        assertEquals("The format of the phone number provided is incorrect.", b.tilPhone.error)
        assertEquals(View.GONE, b.tilOtp.visibility)
    }
}
