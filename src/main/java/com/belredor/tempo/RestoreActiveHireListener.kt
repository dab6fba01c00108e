/*
 * Checks a hire request snapshot against the driver's uid to decide between rebinding it and
 * dropping the pointer to it.
 */
package com.belredor.tempo

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/** Restores the driver's own accepted hire, or clears a stale activeDriverHireId pointer. */
class RestoreActiveHireListener(
    val activity: MainActivity,
    val uid: String,
    val requestId: String
) : ValueEventListener {
    override fun onDataChange(snap: DataSnapshot) {
        // A closing activity gets neither a rebind nor a pointer removal.
        if (activity.isFinishing || activity.isDestroyed) return
        val status = snap.child("status").getValue(String::class.java)
        val acceptedBy = snap.child("acceptedByUid").getValue(String::class.java)
        // A missing request, any status other than accepted, or another driver's uid all lead to
        // removal.
        if (snap.exists() && status == "accepted" && acceptedBy == uid) {
            activity.bindRestoredHire(requestId, snap)
        } else {
            activity.database.child("users").child(uid).child("activeDriverHireId").removeValue()
        }
    }
    override fun onCancelled(error: DatabaseError) {
        ErrorLogger.log(error.toException(), "restoreActiveHire.request")
    }
}
