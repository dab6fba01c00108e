package com.belredor.tempo

/** A fresh waiting passenger from /passengers: where they stand and where they are going. */
data class PassengerPoint(
    val uid: String,
    val lat: Double,
    val lng: Double,
    val destination: String,
)
