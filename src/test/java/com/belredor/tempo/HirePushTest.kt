package com.belredor.tempo

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J13: a hire push while the app is away rings and posts a notification that opens the offer. */
@RunWith(RobolectricTestRunner::class)
class HirePushTest : AppTest() {

    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /** Delivers a push the way the host does: the messaging intent, the data as extras. */
    private fun deliver(requestId: String) {
        Robolectric.buildService(
            HirePushService::class.java,
            Intent("com.google.firebase.MESSAGING_EVENT").putExtra("hire_request_id", requestId),
        ).create().startCommand(0, 1)
        idle()
    }

    @Test
    fun aPushWhileAwayRingsAndItsTapOpensTheOffer() {
        signIn()
        offer("push1")
        deliver("push1")
        val posted = notifications.single()
        assertEquals("push1", HireRinger.ringingFor)

        val tap = shadowOf(posted.contentIntent).savedIntent
        launch(MainActivity::class.java, tap)
        assertEquals("Old Ziro Market", offerDialog()!!.findViewById<TextView>(R.id.tvDialogDest).text.toString())
        assertFalse(HireRinger.isRinging())
    }

    @Test
    fun nothingIsPostedWhileTheAppIsInFront() {
        signIn()
        launch(MainActivity::class.java)
        deliver("push2")
        assertTrue(notifications.isEmpty())
        assertFalse(HireRinger.isRinging())
    }
}
