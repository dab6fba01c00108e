package com.belredor.tempo

import android.app.AlertDialog
import android.view.View

/**
 * Holds one hire offer's fields for the confirm button.
 */
class ConfirmClickListener(
    val requestId: String,
    val dialog: AlertDialog,
    val activity: MainActivity,
    val passengerPhone: String,
    val fare: Int,
    val destName: String,
    val originLat: Double,
    val originLng: Double,
    val destLat: Double
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Forwards the held fields and the clicked view unchanged.
        handleConfirmClick(requestId, dialog, activity, passengerPhone, fare, destName, originLat, originLng, destLat, view)
    }
}
