package com.belredor.tempo

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

internal class AcceptHireTransactionHandler(
    private val driverUid: String,
    private val activity: MainActivity,
    private val requestId: String,
    private val passengerPhone: String,
    private val destName: String,
    private val fare: Int,
    private val originLat: Double,
    private val originLng: Double,
) : Transaction.Handler {

    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // With no data yet, success is returned unchanged so the transaction can run again against
        // the server's value.
        if (currentData.value == null) return Transaction.success(currentData)
        val status = currentData.child("status").getValue(String::class.java)
        // Only a pending request can be claimed. Accepted, cancelled, expired or missing status
        // aborts.
        if (status != "pending") return Transaction.abort()
        currentData.child("status").value = "accepted"
        currentData.child("acceptedByUid").value = driverUid
        currentData.child("driverPhone").value =
            activity.auth.currentUser?.phoneNumber ?: ""
        return Transaction.success(currentData)
    }

    override fun onComplete(
        error: DatabaseError?,
        committed: Boolean,
        snapshot: DataSnapshot?,
    ) {
        // Winning needs both a commit and this driver's uid in the result. A commit on absent data
        // leaves acceptedByUid null, so it counts as lost.
        val won = committed &&
            snapshot?.child("acceptedByUid")?.getValue(String::class.java) == driverUid
        // UI state and views are changed only on the UI thread.
        activity.runOnUiThread {
            // Accept finished either way.
            activity.isAcceptingHire = false
            if (won) {
                // Everything else waiting in the queue is stale once a hire is accepted.
                activity.queuedOfferIds.clear()
                activity.activeHireRequestId = requestId
                // Record it so a killed app can go straight back here on reopen (see restoreActiveHire).
                activity.database.child("users").child(driverUid)
                    .child("activeDriverHireId").setValue(requestId)
                // Accepting a hire takes this driver out of the available pool.
                if (activity.isAvailableForHire) activity.setHireAvailability(false)
                activity.watchActiveHire(requestId)
                activity.populateHireDetailsCard(requestId, passengerPhone, destName, fare, originLat, originLng)
                activity.startHireLocationSharing(requestId, originLat, originLng)
                activity.binding.bottomNav.selectedItemId = R.id.nav_hire
                activity.showHireTab()
            } else {
                // A failed transaction (network, permission) is logged, and the request, still
                // pending, goes back in the queue.
                if (error != null) {
                    ErrorLogger.log(error.toException(), "acceptHire")
                    activity.enqueueOffer(requestId)
                }
                // A null snapshot or any other status falls through to the "another driver"
                // message.
                val staleStatus = snapshot?.child("status")?.getValue(String::class.java)
                val msg = if (error != null) "Could not accept the request. Please try again." else when (staleStatus) {
                    "cancelled" -> "The passenger cancelled this request."
                    "expired" -> "This request expired before you accepted."
                    else -> "Another driver accepted first. Request taken."
                }
                android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show()
                // The accept didn't take — move on to the next queued offer.
                activity.showNextQueuedOffer()
            }
        }
    }
}
