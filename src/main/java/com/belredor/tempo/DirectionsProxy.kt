package com.belredor.tempo

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctions
import java.util.concurrent.TimeUnit

/**
 * Client wrapper around the `getDirections` Cloud Function.
 */
object DirectionsProxy {

    // Cloud functions are called in the asia-southeast1 region.
    private val functions by lazy {
        FirebaseFunctions.getInstance("asia-southeast1")
    }

    /**
     * Synchronously fetch an encoded polyline for a route from
     * (originLat, originLng) to (destLat, destLng), optionally via [waypoint].
     *
     * Call from a worker thread — blocks up to 20s.
     * Returns the encoded polyline string, or null on any failure.
     *
     * [purpose] is only written to the log; it defaults to "static".
     */
    fun fetchPolyline(
        originLat: Double, originLng: Double,
        destLat: Double, destLng: Double,
        waypoint: String? = null,
        purpose: String = "static"
    ): String? {
        // Timeout, interruption and a failed call all throw from Tasks.await and end up in the
        // catch below as null.
        return try {
            Log.i("DirectionsProxy", "fetchPolyline purpose=$purpose")
            val args = hashMapOf<String, Any>(
                "originLat" to originLat, "originLng" to originLng,
                "destLat" to destLat, "destLng" to destLng
            )
            // With no waypoint, the key is left out of the request rather than sent as null.
            if (waypoint != null) args["waypoint"] = waypoint

            @Suppress("UNCHECKED_CAST")
            val r = Tasks.await(
                functions.getHttpsCallable("getDirections").call(args),
                20L, TimeUnit.SECONDS
            ).data as? Map<String, Any>
            // A missing routes list or points field gives null. A first route that is not a map
            // throws, is caught below and also gives null.
            val routes = r?.get("routes") as? List<*>
            (routes?.firstOrNull() as Map<*, *>?)?.get("points") as? String
        } catch (e: Exception) {
            ErrorLogger.log(e, "DirectionsProxy")
            null
        }
    }
}
