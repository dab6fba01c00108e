package com.belredor.tempo

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.database.FirebaseDatabase

/**
 * Keeps the driver reachable in the background. Started without extras it runs idle (available
 * for hire); started with track_request_id it also shares each location fix with the passenger
 * at hireDriverLoc/{requestId}.
 */
class DriverForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "driver_status"
        private const val NOTIFICATION_ID = 1
        private const val FIX_INTERVAL_MS = 5_000L

        /** The hire request tone (res/raw/hire_request). */
        fun hireToneUri(context: Context): Uri =
            Uri.parse("android.resource://${context.packageName}/${R.raw.hire_request}")
    }

    private var trackRequestId: String? = null
    private var originLat = 0.0
    private var originLng = 0.0
    private var locationManager: LocationManager? = null
    private val trackListener = LocationListener { onTrackFix(it) }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Driver status", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestId = intent?.getStringExtra("track_request_id")
        if (requestId == null) {
            stopTracking()
            startForeground(NOTIFICATION_ID, notification("You are available for hire requests."))
        } else {
            originLat = intent.getDoubleExtra("track_origin_lat", 0.0)
            originLng = intent.getDoubleExtra("track_origin_lng", 0.0)
            startForeground(NOTIFICATION_ID, notification("Sharing your location with the passenger."))
            startTracking(requestId)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopTracking()
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    private fun startTracking(requestId: String) {
        if (trackRequestId == requestId) return
        stopTracking()
        trackRequestId = requestId
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager = lm
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, FIX_INTERVAL_MS, 0f, trackListener, mainLooper)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e, "DriverForegroundService.startTracking")
        }
    }

    private fun stopTracking() {
        trackRequestId = null
        try { locationManager?.removeUpdates(trackListener) } catch (_: Exception) {}
        locationManager = null
    }

    private fun onTrackFix(loc: Location) {
        val requestId = trackRequestId ?: return
        FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
            .child("hireDriverLoc").child(requestId)
            .setValue(mapOf("lat" to loc.latitude, "lng" to loc.longitude, "timestamp" to System.currentTimeMillis()))
            .addOnFailureListener { ErrorLogger.log(it, "hireDriverLoc write") }
        // The notification tells the driver when the pickup point is within the arrival radius.
        val result = FloatArray(1)
        Location.distanceBetween(loc.latitude, loc.longitude, originLat, originLng, result)
        val text = if (result[0] <= AppConfig.hireArriveRadiusM) "You are at the pickup point."
            else "Pickup is %.1f km away. Sharing your location.".format(result[0] / 1000f)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): android.app.Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_driver_hire)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
