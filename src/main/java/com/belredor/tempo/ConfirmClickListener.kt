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
    val distKm: Double
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Forwards the held fields and the clicked view unchanged.
        handleConfirmClick(requestId, dialog, activity, passengerPhone, fare, destName, originLat, originLng, distKm, view)
    }
}

/**
 * The Accept button of a hire offer: stops the ring for the request, closes the offer and claims
 * the request.
 */
fun handleConfirmClick(
    requestId: String,
    dialog: AlertDialog,
    activity: MainActivity,
    passengerPhone: String,
    fare: Int,
    destName: String,
    originLat: Double,
    originLng: Double,
    distKm: Double,
    view: View,
) {
    HireRinger.stopFor(requestId)
    dialog.dismiss()
    activity.acceptHireRequest(requestId, destName, fare, passengerPhone, originLat, originLng, distKm)
}
