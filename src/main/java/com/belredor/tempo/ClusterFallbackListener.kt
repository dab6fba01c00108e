/*
 * Hands each snapshot this database listener receives to the activity's incoming-hire handling.
 */
package com.belredor.tempo

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ClusterFallbackListener(
    val activity: MainActivity
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        activity.handleIncomingHireRequest(snapshot)
    }
    /**
     * Cancellation is ignored; nothing is logged.
     */
    override fun onCancelled(error: DatabaseError) {}
}
