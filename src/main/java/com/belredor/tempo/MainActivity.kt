package com.belredor.tempo

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.belredor.tempo.databinding.ActivityMainBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity(), OnMapReadyCallback {

    companion object {
        private const val LOCATION_PERMISSION_REQUEST = 1001
        private const val NOTIFICATION_PERMISSION_REQUEST = 1002
        private const val LOCATION_SETTINGS_REQUEST = 1003
        private const val KEY_LOC_PERM_ASKED = "loc_perm_asked"

        private const val PRIVACY_POLICY_URL = "https://tempo.example/driver-privacy"
        private const val DATA_DELETION_URL = "https://tempo.example/delete-account"

        /** True while the driver screen is in the foreground. */
        @Volatile
        var isInForeground = false

        /**
         * Seats per vehicle. Used for the "need more" count and the ready colour.
         */
        private const val SEAT_CAPACITY = 5
        /** Hire requests older than this are ignored. */
        const val REQUEST_STALE_MS = 120_000L
        /** How long a request for the other station is held back from this driver. */
        const val CLUSTER_FALLBACK_MS = 60_000L

        // Backstop for the logout write: if Firebase cannot be reached the queued
        // write may never complete, so its callback may never fire. Without this
        // the logout silently does nothing and the app looks frozen.
        private const val LOGOUT_WRITE_TIMEOUT_MS = 3_000L
        /** How long to wait for a first fix before warning the driver. */
        private const val LOCATION_TIMEOUT_MS = 15_000L

        // Delays at which the platform location providers are started as a fallback.
        private val FALLBACK_RETRY_MS = longArrayOf(8_000L, 20_000L, 45_000L)

        /** How long an accept may stay unresolved before the driver's lock is released. */
        private const val ACCEPT_TIMEOUT_MS = 15_000L
        // Upper bound on offers waiting behind the one on screen.
        private const val MAX_QUEUED_OFFERS = 10
    }

    internal lateinit var auth: FirebaseAuth
    internal lateinit var binding: ActivityMainBinding
    private lateinit var map: GoogleMap
    internal lateinit var database: DatabaseReference
    private lateinit var passengersRef: DatabaseReference

    private var driverMarker: Marker? = null
    private var hirePickupMarker: Marker? = null
    private var driverCluster: String = ""   // "old_ziro", "hapoli", or ""
    private var currentDriverStatus: String = "waiting"  // waiting | filling | departed
    private var fakeLocReceiver: BroadcastReceiver? = null

    // Fresh passenger positions and their map markers, keyed by uid.
    private val passengerMarkers = mutableMapOf<String, Marker>()
    private val passengerData = mutableMapOf<String, PassengerPoint>()
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // Route endpoints
    private val oldZiro = LatLng(27.591929, 93.827908)
    private val hapoli = LatLng(27.540481, 93.812447)

    // Active hire being served by this driver
    internal var activeHireRequestId: String? = null
    private var fakeCluster: String = ""  // cluster of the last test position
    private var activeHirePhone: String = ""
    private var activeHireDestName: String = ""
    private var activeHireFare: Int = 0

    // Dialog held so the passenger's cancel can dismiss it automatically.
    private var hireDialog: AlertDialog? = null
    private var hireDialogRequestId: String? = null
    private var isHireDialogShowing = false

    internal var isAvailableForHire = false

    // Registered in listenForPassengers, removed on logout and in onDestroy. `null` if never registered.
    private var passengersListener: ValueEventListener? = null
    // Extra offers that arrived while the driver was already looking at one.
    internal val queuedOfferIds = LinkedHashSet<String>()
    // The update checks run only once per activity.
    private var postPermissionChecksRun = false

    /**
     * The getter reads the config each time, so a changed threshold applies on the next snapshot.
     */
    private val passengerStaleThresholdMs: Long
        get() = AppConfig.passengerStaleMs

    // Test hook: a broadcast moves the driver to one of the stations.
    private fun registerFakeLocReceiver() {
        fakeLocReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val zone = intent?.getStringExtra("zone")?.lowercase()
                val target = when (zone) {
                    "old_ziro", "ziro" -> oldZiro
                    "hapoli" -> hapoli
                    else -> null
                }
                if (target == null) {
                    fakeCluster = ""
                    Toast.makeText(this@MainActivity, "Test position cleared", Toast.LENGTH_SHORT).show()
                    return
                }
                fakeCluster = clusterFor(target.latitude, target.longitude)
                updateDriverMarker(target)
                updateDriverCluster(target.latitude, target.longitude)
                Toast.makeText(this@MainActivity, "Test position: $fakeCluster", Toast.LENGTH_SHORT).show()
            }
        }
        // Only senders holding the DUMP permission can deliver this broadcast, even though the
        // receiver is exported.
        ContextCompat.registerReceiver(
            this,
            fakeLocReceiver!!,
            IntentFilter("com.belredor.tempo.SET_FAKE_LOC"),
            Manifest.permission.DUMP,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { onLocationFix(it) }
        }
    }

    // Schedules the fallback provider retries and the location watchdog.
    private val locHandler = Handler(Looper.getMainLooper())
    private var locationManager: LocationManager? = null
    private var locationDialogShowing = false
    // Only ask the Google "turn on location" dialog once per launch — otherwise
    // declining it would re-prompt on every permission return.
    private var locationResolutionAsked = false
    // True while the platform-provider fallback may still be started.
    private var locFallbackActive = false

    private val fallbackListener = LocationListener { loc -> onLocationFix(loc) }

    /** Any fix ends the fallback, cancels the pending retries and the watchdog,
     *  then moves the marker and updates the cluster. */
    private fun onLocationFix(loc: Location) {
        if (locFallbackActive) {
            locFallbackActive = false
        }
        // Passing null removes every pending post on locHandler, which means the three fallback
        // retries and the watchdog. A single fix therefore stops all of them.
        locHandler.removeCallbacksAndMessages(null)
        updateDriverMarker(LatLng(loc.latitude, loc.longitude))
        updateDriverCluster(loc.latitude, loc.longitude)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        auth = FirebaseAuth.getInstance()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        setupAccountTab()

        // If we just came back from an in-app update install, confirm it to the user once.
        UpdateInstaller.consumeCompletedUpdate(this, BuildConfig.VERSION_CODE.toLong())?.let {
            Toast.makeText(this, "Updated to version ${BuildConfig.VERSION_NAME}", Toast.LENGTH_LONG).show()
        }

        // Auth guard: without a verified phone number, go back to phone sign-in.
        signInAndSetup()

        // Handle if the activity was launched from a hire push notification.
        handleIncomingNotificationTap(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingNotificationTap(intent)
    }

    private fun handleIncomingNotificationTap(intent: Intent?) {
        // An intent without a request id is an ordinary launch and is ignored.
        val requestId = intent?.getStringExtra("hire_request_id") ?: return
        // Tapping the notification IS the answer to the prompt — stop ringing even
        // if the full request dialog can no longer be shown.
        HireRinger.stopFor(requestId)
        // The database refs exist only after sign-in setup. A tap that arrives earlier is ignored,
        // and setupMapAndListeners repeats this call.
        if (!::hireRequestsRef.isInitialized) return
        hireRequestsRef.child(requestId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                val status = snap.child("status").getValue(String::class.java) ?: return
                if (status != "pending") return

                val destName = snap.child("destName").getValue(String::class.java) ?: "Unknown"
                val distKm = snap.child("distanceKm").getValue(Double::class.java) ?: 0.0
                val passengerPhone = snap.child("passengerPhone").getValue(String::class.java) ?: "—"
                val originLat = snap.child("originLat").getValue(Double::class.java) ?: 0.0
                val originLng = snap.child("originLng").getValue(Double::class.java) ?: 0.0
                // A request without a fare node falls back to the distance-based fare.
                val fare = snap.child("fare").getValue(Int::class.java)
                    ?: AppConfig.fallbackFare(distKm)

                showHireRequestDialog(requestId, destName, distKm, fare, passengerPhone, originLat, originLng, fromNotification = true)
            }

            override fun onCancelled(error: DatabaseError) {
                ErrorLogger.log(error.toException(), "handleIncomingNotificationTap")
            }
        })
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
        }
    }

    private fun signInAndSetup() {
        // A user with no phone number on the account counts as not signed in, and is signed out
        // first.
        if (auth.currentUser?.phoneNumber.isNullOrEmpty()) {
            auth.signOut()
            startActivity(Intent(this, PhoneAuthActivity::class.java))
            finish()
            return
        }
        setupMapAndListeners()
    }

    private fun setupMapAndListeners() {
        database = FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
        passengersRef = FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference.child("passengers")
        // hireRequestsRef must be set before setHireAvailability(true) and
        // handleIncomingNotificationTap below, since both read it.
        hireRequestsRef = FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference.child("hireRequests")

        // Initialize the driver's availability record immediately.
        auth.currentUser?.uid?.let { uid ->
            FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
                .child("driverAvailability").child(uid)
                .updateChildren(mapOf("available" to true, "status" to "waiting", "timestamp" to System.currentTimeMillis()))
                .addOnFailureListener { ErrorLogger.log(it, "driverAvailability init write") }
            // Tag crashes with the driver's uid. Guarded so a missing Crashlytics
            // setup cannot take the app down.
            try {
                FirebaseCrashlytics.getInstance().run {
                    setCustomKey("uid", uid)
                    setCustomKey("screen", "driver-main")
                }
            } catch (_: Exception) { }
        }

        registerFakeLocReceiver()

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Hire availability toggle + active hire card
        binding.switchHireAvailable.setOnCheckedChangeListener { _, checked ->
            syncHireAvailability(checked)
        }
        binding.btnCompleteHire.setOnClickListener {
            confirm("Complete this trip?",
                "Mark the trip to $activeHireDestName as completed and collect ₹$activeHireFare?",
                "Complete", onConfirm = CompleteHireAction(this))
        }
        binding.btnCancelActiveHire.setOnClickListener {
            confirm("Cancel this hire?",
                "The passenger is waiting for you. Cancelling cannot be undone.",
                "Cancel hire", onConfirm = CancelHireAction(this))
        }
        binding.btnCallPassenger.setOnClickListener { callPassenger() }
        binding.btnDriverHireHistory.setOnClickListener { showDriverHireHistory() }

        // Bottom navigation
        setupBottomNav()
        setupStatusButtons()
        // Activate hire availability by default
        setHireAvailability(true)

        // Handle intent if launched from hire notification
        handleIncomingNotificationTap(intent)
    }

    /**
     * Shows the optional-update row with its notes and prefetches the APK in the
     * background so a tap on it does not have to wait on the network.
     */
    private fun refreshUpdateRow() {
        // This is also called from the config observer, which can fire while the screen is going
        // away.
        if (isFinishing || isDestroyed) return
        // Whether the row shows depends on the running build and the signed-in uid.
        val show = AppConfig.optionalUpdateAvailable(BuildConfig.VERSION_CODE.toLong(), auth.currentUser?.uid)
        binding.rowUpdateAvailable.visibility = if (show) View.VISIBLE else View.GONE
        binding.dividerUpdateAvailable.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            val notes = AppConfig.driverUpdateNotes
            binding.tvUpdateAvailable.text = if (notes.isBlank()) {
                "Update available — version ${AppConfig.driverLatestVersion}"
            } else {
                "Update available — version ${AppConfig.driverLatestVersion}\n$notes"
            }
            UpdateInstaller.prefetch(
                this,
                AppConfig.driverUpdateUrl,
                AppConfig.driverApkSha256,
                AppConfig.driverLatestVersion
            )
        }
    }

    private fun setupAccountTab() {
        binding.tvAccountPhone.text = auth.currentUser?.phoneNumber ?: "Signed in"
        binding.tvAppVersion.text = "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        binding.rowUpdateAvailable.setOnClickListener { AppConfig.showOptionalUpdate(this, BuildConfig.VERSION_CODE.toLong()) }
        binding.rowReportProblem.setOnClickListener { FeedbackReporter.show(this) }
        binding.rowPrivacyPolicy.setOnClickListener { openUrl(PRIVACY_POLICY_URL) }
        binding.rowDataDeletion.setOnClickListener { openUrl(DATA_DELETION_URL) }

        binding.btnLogout.setOnClickListener { confirmLogout() }
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No browser app — surface the address so it is not a dead end.
            Toast.makeText(this, "No browser app found. Visit $url", Toast.LENGTH_LONG).show()
            ErrorLogger.log(e, "openUrl")
        }
    }

    /**
     * Log out stops all listeners and signs the user out. If the driver has an
     * active hire, logging out would abandon the passenger mid-trip, so it is refused.
     */
    private fun confirmLogout() {
        if (activeHireRequestId != null) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Finish the trip first")
                .setMessage(
                    "You have an active private hire. Complete or cancel it before " +
                    "logging out — the passenger is tracking your location right now."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Log out?")
            .setMessage("You will stop receiving hire requests and will need to verify your phone number again to sign back in.")
            .setPositiveButton("Log out") { _, _ -> logout() }
            .setNegativeButton("Stay", null)
            .show()
    }

    private fun logout() {
        // Stop all listeners and the foreground service before signing out.
        stopListeningForHireRequests()
        stopWatchingActiveHire()
        passengersListener?.let { passengersRef.removeEventListener(it) }
        passengersListener = null
        stopService(Intent(this, DriverForegroundService::class.java))

        // Remove this driver's availability entry, then sign out.
        val uid = auth.currentUser?.uid
        if (uid == null) {
            finishLogout()
            return
        }
        // Race the write against a timer so a stalled network cannot leave the
        // user staring at a frozen signed-in UI.
        val proceeded = AtomicBoolean(false)
        // Whichever of the timer or the write callback arrives first wins the compareAndSet.
        // finishLogout then runs exactly once, even if the write completes after the timeout.
        Handler(Looper.getMainLooper()).postDelayed({
            if (proceeded.compareAndSet(false, true)) {
                finishLogout()
            }
        }, LOGOUT_WRITE_TIMEOUT_MS)
        FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
            .child("driverAvailability").child(uid).removeValue()
            .addOnFailureListener { ErrorLogger.log(it, "logout availability clear") }
            .addOnCompleteListener {
                // This runs on success and on failure alike. A failed delete still signs the
                // driver out.
                if (proceeded.compareAndSet(false, true)) finishLogout()
            }
    }

    private fun finishLogout() {
        // The timer can fire after the screen has gone, for example after a back press. Signing
        // out then would start a new task from a dead activity.
        if (isFinishing || isDestroyed) return
        auth.signOut()
        // CLEAR_TASK removes this activity and anything above it from the back stack, so Back
        // cannot return to a signed-out driver screen.
        startActivity(
            Intent(this, PhoneAuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private fun setupBottomNav() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_passengers -> { showPassengersTab(); true }
                R.id.nav_hire -> { showHireTab(); true }
                R.id.nav_account -> { showAccountTab(); true }
                else -> false
            }
        }
        // Default to passengers tab
        showPassengersTab()
    }

    private fun showAccountTab() {
        binding.accountContent.visibility = View.VISIBLE
        binding.hireToggleBar.visibility = View.GONE
    }

    private fun showPassengersTab() {
        binding.accountContent.visibility = View.GONE
        binding.hireToggleBar.visibility = View.VISIBLE
        binding.driverStatusBar.visibility = View.VISIBLE
        binding.tvNeedMore.visibility = View.VISIBLE
        // Show map-related UI, hide hire-specific cards in this tab
        binding.cardHireDetails.visibility = View.GONE
        binding.tvNoActiveHire.visibility = View.GONE
        binding.btnDriverHireHistory.visibility = View.GONE
    }

    fun showHireTab() {
        binding.accountContent.visibility = View.GONE
        binding.hireToggleBar.visibility = View.GONE
        binding.driverStatusBar.visibility = View.GONE
        binding.tvNeedMore.visibility = View.GONE
        if (activeHireRequestId != null) {
            binding.cardHireDetails.visibility = View.VISIBLE
            binding.tvNoActiveHire.visibility = View.GONE
            binding.btnDriverHireHistory.visibility = View.GONE
        } else {
            binding.cardHireDetails.visibility = View.GONE
            binding.tvNoActiveHire.visibility = View.VISIBLE
            binding.btnDriverHireHistory.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // isInForeground is @Volatile, so reads from other threads see this write.
        isInForeground = true
        // Refresh the update row whenever remote config changes while on screen.
        AppConfig.onConfigChanged = { runOnUiThread { refreshUpdateRow() } }
        // Retry location only while no station is known yet.
        if (driverCluster.isEmpty() && hasAnyLocationPermission()) startLocationUpdates()
        refreshUpdateRow()
    }

    override fun onPause() {
        super.onPause()
        isInForeground = false
        // The observer must not run against a dead screen.
        AppConfig.onConfigChanged = null
    }

    /** Volume keys silence the ringing instead of changing stream volume. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys are consumed only when they actually silenced a ringing. Otherwise they
        // change the volume as usual.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
            HireRinger.silenceFromVolumeKey()
        ) {
            return true   // consume: do not change media volume
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        map.uiSettings.isZoomControlsEnabled = true

        fetchAndDrawRoute()
        addEndpointMarkers()

        // The camera starts centred halfway between the two stations.
        val midLat = (oldZiro.latitude + hapoli.latitude) / 2.0
        val midLng = (oldZiro.longitude + hapoli.longitude) / 2.0
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(midLat, midLng), 13f))

        listenForPassengers()
        checkLocationPermission()
        restoreActiveHire()
    }

    /**
     * Crash recovery: if users/{uid}/activeDriverHireId still points at a
     * request, the trip UI is rebound to it.
     */
    private fun restoreActiveHire() {
        val uid = auth.currentUser?.uid ?: return
        // A hire already bound in this activity is not read back again.
        if (activeHireRequestId != null) return

        database.child("users").child(uid).child("activeDriverHireId")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(pointer: DataSnapshot) {
                    // With no pointer, there is no trip to restore and nothing is shown.
                    val requestId = pointer.getValue(String::class.java) ?: return
                    hireRequestsRef.child(requestId)
                        .addListenerForSingleValueEvent(RestoreActiveHireListener(this@MainActivity, uid, requestId))
                }

                override fun onCancelled(error: DatabaseError) {
                    ErrorLogger.log(error.toException(), "restoreActiveHire.pointer")
                }
            })
    }

    /**
     * Rebinds the trip UI to an accepted request found in the database: the
     * location share is restarted and the driver goes back to the Hire tab.
     */
    internal fun bindRestoredHire(requestId: String, snap: DataSnapshot) {
        // Without a pickup position the hire is not bound at all, and the pointer is left in
        // place.
        val originLat = snap.child("originLat").getValue(Double::class.java) ?: return
        val originLng = snap.child("originLng").getValue(Double::class.java) ?: return
        val destName = snap.child("destName").getValue(String::class.java) ?: ""
        val fare = snap.child("fare").getValue(Int::class.java) ?: 0
        val passengerPhone = snap.child("passengerPhone").getValue(String::class.java) ?: ""

        activeHireRequestId = requestId
        // activeHireRequestId is already set, so switching availability off keeps the trip service
        // running.
        if (isAvailableForHire) setHireAvailability(false)
        watchActiveHire(requestId)
        populateHireDetailsCard(requestId, passengerPhone, destName, fare, originLat, originLng)
        startHireLocationSharing(requestId, originLat, originLng)
        binding.bottomNav.selectedItemId = R.id.nav_hire
        showHireTab()
    }

    /*
     * Fetch the road-following routes between the stations and draw them.
     * Routes are cached, so later launches draw without a network request.
     */
    private fun fetchAndDrawRoute() {
        RouteCache.get(this)?.let { (a, b) ->
            drawRoutes(listOf(a to "#175CD3", b to "#C4320A"))
            return
        }
        val waypoints = listOf(null to "#175CD3", "27.542397,93.817109" to "#C4320A")
        Thread {
            val paths = ArrayList<Pair<String, String>>()
            for ((via, color) in waypoints) {
                val encoded = DirectionsProxy.fetchPolyline(
                    hapoli.latitude, hapoli.longitude,
                    oldZiro.latitude, oldZiro.longitude,
                    via
                )
                // A route that fails to fetch is skipped, so fewer lines can be drawn. Each route
                // keeps its own colour.
                if (encoded != null) paths.add(encoded to color)
            }
            // Only a complete set of routes is cached.
            if (paths.size == waypoints.size) {
                RouteCache.put(this, paths[0].first, paths[1].first)
            }
            // Drawing must happen on the main thread, because the map can only be changed there.
            runOnUiThread { drawRoutes(paths) }
        }.start()
    }

    private fun drawRoutes(paths: List<Pair<String, String>>) {
        // This runs after a background fetch, so the screen may have gone or the map may not be
        // ready yet.
        if (isDestroyed || !::map.isInitialized) return
        paths.forEachIndexed { i, (encoded, color) ->
            map.addPolyline(
                PolylineOptions()
                    .addAll(decodePolyline(encoded))
                    .width(if (i == 0) 12f else 10f)
                    .color(Color.parseColor(color))
            )
        }
    }

    private fun decodePolyline(encoded: String): List<LatLng> {
        val points = mutableListOf<LatLng>()
        var index = 0; var lat = 0; var lng = 0
        while (index < encoded.length) {
            var shift = 0; var result = 0; var b: Int
            // Each value in the encoded polyline format is read in 5-bit groups. A character's
            // code minus 63 gives 6 bits: the low 5 carry data, and 0x20 means another group
            // follows. For example, 'A' (65) gives 2, so the value is 2 and the loop stops.
            do { b = encoded[index++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            // The lowest bit carries the sign, so the value is shifted right once and inverted
            // when that bit is set. A result of 4 gives +2 and a result of 3 gives -2. Values are
            // deltas, so they are added to the running latitude rather than assigned.
            lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            shift = 0; result = 0
            do { b = encoded[index++].code - 63; result = result or ((b and 0x1f) shl shift); shift += 5 } while (b >= 0x20)
            lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // Coordinates are stored as integers in units of 1e-5 degrees, so 2759193 becomes
            // 27.59193. This reads the whole string without a length check, so a truncated string
            // ends in an index exception rather than a partial route.
            points.add(LatLng(lat / 100000.0, lng / 100000.0))
        }
        return points
    }

    /**
     * Gate every irreversible action behind a confirmation dialog.
     */
    private fun confirm(
        title: String,
        message: String,
        confirmLabel: String,
        cancelLabel: String = "Keep",
        onConfirm: () -> Unit
    ) {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmLabel) { _, _ -> onConfirm() }
            .setNegativeButton(cancelLabel, null)
            .show()
    }

    private fun makeLabeledMarker(label: String, color: Int): BitmapDescriptor {
        val d = resources.displayMetrics.density
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = d * 11f; typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        val pad = d * 5f; val radius = d * 7f; val stroke = d * 2.5f
        val fm = textPaint.fontMetrics
        val textW = textPaint.measureText(label)
        val boxW = textW + d * 10f * 2; val boxH = (fm.descent - fm.ascent) + d * 6f * 2
        val circleSize = (radius + stroke) * 2
        val w = Math.max(boxW, circleSize) + pad * 2
        val h = boxH + pad + circleSize + pad * 2
        // The bitmap is a pill-shaped label with a dot below it. At density 2: pad 10, radius 14,
        // stroke 5, circle 38 px. The width is the wider of pill and circle plus 20, and the
        // height is the pill plus 10 + 38 + 20, leaving room for the shadow.
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val cx = w / 2f
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE; style = Paint.Style.FILL
            setShadowLayer(d * 3f, 0f, d * 1.5f, 0x40000000)
        }
        val boxLeft = (w - boxW) / 2f
        c.drawRoundRect(RectF(boxLeft, pad, boxLeft + boxW, pad + boxH), boxH / 2f, boxH / 2f, borderPaint)
        // Subtracting half of ascent + descent centres the glyphs vertically in the pill, since
        // drawText places the baseline, not the middle.
        c.drawText(label, cx, pad + boxH / 2f - (fm.ascent + fm.descent) / 2f, textPaint)
        // The white circle of radius + stroke is drawn first and the coloured one inside it,
        // leaving a white ring of width stroke.
        val circleY = pad + boxH + pad + radius + stroke
        c.drawCircle(cx, circleY, radius + stroke, borderPaint)
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
        c.drawCircle(cx, circleY, radius, fillPaint)
        return BitmapDescriptorFactory.fromBitmap(bmp)
    }

    private fun addEndpointMarkers() {
        map.addMarker(MarkerOptions().position(oldZiro).title("Old Ziro Station")
            .icon(makeLabeledMarker("Old Ziro Station", ContextCompat.getColor(this, R.color.info))))
        map.addMarker(MarkerOptions().position(hapoli).title("Hapoli Station")
            .icon(makeLabeledMarker("Hapoli Station", ContextCompat.getColor(this, R.color.info))))
    }

    private fun listenForPassengers() {
        passengersListener = object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                val now = System.currentTimeMillis()
                val freshUids = mutableSetOf<String>()
                for (child in data.children) {
                    val uid = child.key ?: continue
                    val lat = child.child("lat").getValue(Double::class.java) ?: continue
                    val lng = child.child("lng").getValue(Double::class.java) ?: continue
                    val timestamp = child.child("timestamp").getValue(Long::class.java) ?: 0L
                    val active = child.child("active").getValue(Boolean::class.java) ?: false
                    val destination = child.child("destination").getValue(String::class.java) ?: ""

                    // Inactive entries, and entries older than the configured threshold, are
                    // skipped. A missing timestamp counts as 0 and so is always stale.
                    if (!active || (now - timestamp) > passengerStaleThresholdMs) continue

                    freshUids.add(uid)
                    val position = LatLng(lat, lng)
                    passengerData[uid] = PassengerPoint(uid, lat, lng, destination)
                    val label = if (destination == "Hapoli") "To Hapoli" else "To Ziro"
                    val pinColor = ContextCompat.getColor(
                        this@MainActivity,
                        if (destination == "Hapoli") R.color.destHapoli else R.color.destZiro
                    )
                    // An existing marker is only moved. Its title and icon stay as they were when
                    // it was first drawn.
                    if (passengerMarkers.containsKey(uid)) {
                        passengerMarkers[uid]?.position = position
                    } else {
                        map.addMarker(
                            MarkerOptions()
                                .position(position)
                                .title(label)
                                .icon(makeLabeledMarker(label, pinColor))
                        )?.let { passengerMarkers[uid] = it }
                    }
                }

                // Drop markers and data of passengers who left or went stale.
                val gone = passengerMarkers.keys.filter { it !in freshUids }
                // The gone list is built from the keys before the loop, so removing entries while
                // looping does not touch the collection being iterated.
                for (uid in gone) {
                    passengerMarkers[uid]?.remove()
                    passengerMarkers.remove(uid)
                    passengerData.remove(uid)
                }
                updatePassengerCount(freshUids)
            }
            override fun onCancelled(error: DatabaseError) {
                ErrorLogger.log(error.toException(), "listenForPassengers")
                Toast.makeText(this@MainActivity, "DB error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
        passengersListener?.let { passengersRef.addValueEventListener(it) }
    }

    private fun updatePassengerCount(freshUids: Set<String>) {
        val oldZiroCount = passengerData.values.count { it.uid in freshUids && it.destination == "Old Ziro" }
        val hapoliCount = passengerData.values.count { it.uid in freshUids && it.destination == "Hapoli" }
        val total = freshUids.size

        binding.tvOldZiroCount.text = oldZiroCount.toString()
        binding.tvHapoliCount.text = hapoliCount.toString()
        binding.tvPassengerCount.text = total.toString()

        // A full vehicle is ready to go; otherwise show how many seats are left.
        val needed = SEAT_CAPACITY - total
        // With SEAT_CAPACITY 5, three waiting passengers show "Need 2 more". Five or more show
        // "Ready to go". Destinations other than "Old Ziro" or "Hapoli" count toward the total
        // only.
        binding.tvNeedMore.text = when {
            total == 0 -> "No one waiting yet"
            needed > 0 -> "Need $needed more  ·  Old Ziro $oldZiroCount  ·  Hapoli $hapoliCount"
            else -> "Ready to go  ·  Old Ziro $oldZiroCount  ·  Hapoli $hapoliCount"
        }
        // The colour switches at the same point as the "Ready to go" text, when total reaches
        // SEAT_CAPACITY.
        val filled = total >= SEAT_CAPACITY
        binding.tvNeedMore.setTextColor(
            ContextCompat.getColor(this, if (filled) R.color.success else R.color.warning)
        )
        binding.tvNeedMore.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (filled) R.color.successSoft else R.color.warningSoft)
        )
    }

    /**
     * Own-vehicle marker: a green default pin, created on the first fix and
     * moved afterwards. Skipped while the map is not ready.
     */
    private fun updateDriverMarker(position: LatLng) {
        if (!::map.isInitialized) return
        if (driverMarker == null) {
            driverMarker = map.addMarker(
                MarkerOptions()
                    .position(position)
                    .title("Your vehicle")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            )
        } else {
            driverMarker?.position = position
        }
    }

    // Straight-line distance in metres.
    private fun distanceMeters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Float {
        val result = FloatArray(1)
        // Location.distanceBetween measures on the WGS84 ellipsoid, and only the first element of
        // the array is read.
        Location.distanceBetween(aLat, aLng, bLat, bLng, result)
        return result[0]
    }

    // The driver belongs to whichever station is nearer.
    private fun clusterFor(lat: Double, lng: Double): String {
        val dOldZiro = distanceMeters(lat, lng, oldZiro.latitude, oldZiro.longitude)
        val dHapoli = distanceMeters(lat, lng, hapoli.latitude, hapoli.longitude)
        // Exactly equal distances go to "old_ziro".
        return if (dOldZiro <= dHapoli) "old_ziro" else "hapoli"
    }

    private fun updateDriverCluster(lat: Double, lng: Double) {
        val cluster = clusterFor(lat, lng)

        // The database is written only when the nearest station changes, not on every 5 s fix.
        if (cluster == driverCluster) return
        driverCluster = cluster

        val uid = auth.currentUser?.uid ?: return
        if (!::database.isInitialized) return
        // The local cluster is set before the write. A failed write resets it to empty, so the
        // next fix differs and retries.
        database.child("driverAvailability").child(uid).child("cluster").setValue(cluster)
            .addOnFailureListener { e ->
                // Forget the cluster so the next fix retries the write.
                driverCluster = ""
                ErrorLogger.log(e, "driverAvailability cluster write")
            }
    }

    /**
     * Runs the notification prompt, the force-update check and the update-permission prompt
     * once, after the location permission step, so that the two system prompts come one after
     * the other.
     */
    private fun runPostPermissionChecks() {
        if (postPermissionChecksRun || isFinishing) return
        postPermissionChecksRun = true
        requestNotificationPermission()
        AppConfig.checkForceUpdate(this, BuildConfig.VERSION_CODE.toLong())
        UpdatePermission.promptOnce(this)
    }

    // True if EITHER location permission has been granted.
    private fun hasAnyLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun checkLocationPermission() {
        if (hasAnyLocationPermission()) {
            startLocationUpdates()
            runPostPermissionChecks()
            return
        }

        // Without location the driver cannot be placed at a station, so
        // passengers nearby never see him.
        val prefs = locPrefs()
        val askedBefore = prefs.getBoolean(KEY_LOC_PERM_ASKED, false)
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Asked before and "Don't ask again" set → the system prompt can never return.
        if (askedBefore && !showRationale) {
            // A first-time request also has showRationale false, so the stored flag is what
            // separates "never asked" from "Don't ask again".
            showLocationBlockedDialog()
            runPostPermissionChecks()
            return
        }

        prefs.edit().putBoolean(KEY_LOC_PERM_ASKED, true).apply()
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST
        )
    }

    private fun locPrefs(): SharedPreferences =
        getSharedPreferences("tempo_location", MODE_PRIVATE)

    /**
     * Explains a blocked location permission and offers the app's Settings page,
     * since the system prompt will not appear again.
     */
    private fun showLocationBlockedDialog() {
        if (isFinishing || isDestroyed || locationDialogShowing) return
        locationDialogShowing = true
        AlertDialog.Builder(this)
            .setTitle("Location is blocked")
            .setMessage(
                "Without location this app cannot tell which station you are at, so " +
                    "passengers near you will not see you and their requests will not reach you.\n\n" +
                    "Turn it on in Settings, under Permissions, then Location."
            )
            .setPositiveButton("Open settings") { _, _ -> openAppSettings() }
            .setNegativeButton("Not now", null)
            .setOnDismissListener { locationDialogShowing = false }
            .show()
    }

    private fun openAppSettings() {
        try {
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                )
            )
        } catch (e: Exception) {
            ErrorLogger.log(e, "openAppSettings")
            Toast.makeText(
                this,
                "Open Settings, then Apps, then Tempo, then Permissions",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** True when the OS location toggle is on — permission can be granted
     *  yet the device produces no fix at all. */
    private fun isDeviceLocationOn(): Boolean = try {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
        false
    }

    /**
     * Asks Google Play Services to enable high-accuracy location, then runs
     * [onReady] whatever the outcome.
     */
    private fun ensureLocationEnabledThen(onReady: () -> Unit) {
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 5000L
        ).build()
        val settingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(request)
            .setAlwaysShow(true)
            .build()
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(settingsRequest)
            .addOnSuccessListener(LocationSettingsReadyCallback(onReady))
            .addOnFailureListener { e ->
                if (e is ResolvableApiException && !locationResolutionAsked) {
                    // Set before prompting, so this activity shows the resolution dialog at most
                    // once, even when the prompt itself throws.
                    locationResolutionAsked = true
                    try {
                        // The outcome arrives in onActivityResult under LOCATION_SETTINGS_REQUEST.
                        // onReady is not called on this path.
                        e.startResolutionForResult(this, LOCATION_SETTINGS_REQUEST)
                    } catch (_: Exception) {
                        onReady()   // cannot prompt — fall through to the watchdog warning
                    }
                } else {
                    onReady()       // user declined the dialog, or resolution unavailable
                }
            }
    }

    /** Platform network and GPS providers as a fallback for devices where the
     *  fused client is slow or missing. Runs only while the fallback is active. */
    @SuppressLint("MissingPermission")
    private fun startFallbackLocationUpdates() {
        // Once any fix has arrived, the flag is false and later retries do nothing. A call after
        // permission was revoked also does nothing.
        if (!locFallbackActive || !hasAnyLocationPermission()) return
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager = lm
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // A cached fix is delivered at once. Through onLocationFix it clears the flag and
                // cancels the remaining retries before live updates are requested.
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { fallbackListener.onLocationChanged(it) }
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f, fallbackListener)
            }
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { fallbackListener.onLocationChanged(it) }
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, fallbackListener)
            }
        } catch (e: Exception) {
            ErrorLogger.log(e, "driver.startFallbackLocation")
        }
    }

    /**
     * Warns the driver if no station is known after [LOCATION_TIMEOUT_MS].
     * Any fix cancels it (see onLocationFix).
     */
    private fun armLocationWatchdog() {
        locHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            if (driverCluster.isNotEmpty()) return@postDelayed
            // The checks run in order: permission first, then the device toggle, then a plain "no
            // signal" warning. Only the first cause found is reported.
            when {
                !hasAnyLocationPermission() ->
                    showLocationBlockedDialog()
                !isDeviceLocationOn() ->
                    Toast.makeText(
                        this,
                        "Location is off — passengers near you cannot be shown",
                        Toast.LENGTH_LONG
                    ).show()
                else ->
                    Toast.makeText(
                        this,
                        "No location signal yet — requests may not reach you",
                        Toast.LENGTH_LONG
                    ).show()
            }
        }, LOCATION_TIMEOUT_MS)
    }

    /**
     * With Play Services: the fused client, backed by timed fallback retries.
     * Without them: the platform providers right away. Safe to call again,
     * since pending retries and the watchdog are cancelled first.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (!hasAnyLocationPermission()) return
        // Pending retries and the watchdog are cleared first. Calling this again from onResume or
        // a permission result does not stack a second set of timers.
        locHandler.removeCallbacksAndMessages(null)
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            ensureLocationEnabledThen {
                // Re-check at fire time: permission may have been revoked meanwhile.
                if (isFinishing || isDestroyed || !hasAnyLocationPermission()) {
                    return@ensureLocationEnabledThen
                }
                startFusedLocationUpdates()
                // The flag is set after the fused request. The first fallback retry at 8 s only
                // starts the platform providers if no fix has cleared the flag by then.
                locFallbackActive = true
                // Retries fire at 8 s, 20 s and 45 s after start. The 15 s watchdog sits between
                // the first two.
                for (delay in FALLBACK_RETRY_MS) {
                    locHandler.postDelayed({ startFallbackLocationUpdates() }, delay)
                }
                armLocationWatchdog()
            }
        } else {
            locFallbackActive = true
            startFallbackLocationUpdates()
            armLocationWatchdog()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startFusedLocationUpdates() {
        if (!hasAnyLocationPermission()) return
        try {
            // Seeding from the cached fix only sets the cluster. The marker waits for a live fix.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                // Only seed from the cached fix if no station is known yet.
                if (location != null && driverCluster.isEmpty()) {
                    updateDriverCluster(location.latitude, location.longitude)
                }
            }
        } catch (e: SecurityException) {
            ErrorLogger.log(e, "startLocationUpdates.lastLocation")
        }

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000L // 5-second interval
        ).build()

        // Fixes are delivered on the main looper, so onLocationFix can touch the map and UI
        // directly.
        fusedLocationClient.requestLocationUpdates(
            request,
            locationCallback,
            mainLooper
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST -> {
                // Any granted result counts, so coarse location alone is enough to start updates.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    startLocationUpdates()
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        // "Don't ask again" is set: the system prompt is gone for
                        // good, so the only way forward is the Settings page.
                        showLocationBlockedDialog()
                    }
                }
                // The update checks run whether or not location was granted.
                runPostPermissionChecks()
            }
        }
    }

    private fun setupStatusButtons() {
        binding.btnStatusWaiting.setOnClickListener { setDriverStatus("waiting") }
        binding.btnStatusFilling.setOnClickListener { setDriverStatus("filling") }
        binding.btnStatusDeparted.setOnClickListener { setDriverStatus("departed") }
        highlightStatusButton("waiting")
    }

    private fun setDriverStatus(status: String) {
        currentDriverStatus = status
        highlightStatusButton(status)
        // The local status and highlight change even when signed out. Only the database write and
        // availability switch need a uid.
        val uid = auth.currentUser?.uid ?: return
        FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
            .child("driverAvailability").child(uid)
            .updateChildren(mapOf("status" to status, "timestamp" to System.currentTimeMillis()))
            .addOnFailureListener {
                ErrorLogger.log(it, "setDriverStatus write")
                Toast.makeText(this, "Status not saved — check your connection.", Toast.LENGTH_SHORT).show()
            }
        // While a hire is active, skip all automatic hire-availability changes
        if (activeHireRequestId != null) return
        // Only a waiting driver is available for hire
        val shouldBeAvailable = status == "waiting"
        if (shouldBeAvailable != isAvailableForHire) setHireAvailability(shouldBeAvailable)
    }

    private fun highlightStatusButton(status: String) {
        val active = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.brand))
        val inactive = ColorStateList.valueOf(Color.TRANSPARENT)
        val onColor = ContextCompat.getColor(this, R.color.onBrand)
        val offColor = ContextCompat.getColor(this, R.color.textSecondary)

        val buttons = listOf(
            binding.btnStatusWaiting to (status == "waiting"),
            binding.btnStatusFilling to (status == "filling"),
            binding.btnStatusDeparted to (status == "departed")
        )
        for ((btn, selected) in buttons) {
            btn.backgroundTintList = if (selected) active else inactive
            btn.setTextColor(if (selected) onColor else offColor)
            // The selected button is raised by 2 dp and the others sit flat.
            btn.elevation = if (selected) resources.displayMetrics.density * 2 else 0f
        }
    }

    private fun syncHireAvailability(available: Boolean) {
        isAvailableForHire = available
        val uid = auth.currentUser?.uid ?: return
        val hireUpdate = mutableMapOf<String, Any>("available" to isAvailableForHire, "status" to currentDriverStatus, "timestamp" to System.currentTimeMillis())
        // The cluster is only sent once known. updateChildren touches only the listed keys, so an
        // unknown cluster leaves the stored one in place rather than blanking it.
        if (driverCluster.isNotEmpty()) hireUpdate["cluster"] = driverCluster
        FirebaseDatabase.getInstance("https://tempo-rtdb.example").reference
            .child("driverAvailability").child(uid)
            .updateChildren(hireUpdate)
        binding.switchHireAvailable.apply {
            if (isAvailableForHire) {
                text = "ON"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.success))
                thumbTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.surface))
                trackTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.success))
                startListeningForHireRequests()
                val svc = Intent(this@MainActivity, DriverForegroundService::class.java)
                // The plain service intent has no track extras. The service is started in its idle
                // mode here.
                ContextCompat.startForegroundService(this@MainActivity, svc)
            } else {
                text = "OFF"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.textTertiary))
                thumbTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.surface))
                trackTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.textTertiary))
                // Switching off stops new offers only. The active-hire watcher is separate and
                // keeps running.
                stopListeningForHireRequests()
                // Stop the service only when idle — never kill an in-progress trip tracking
                if (activeHireRequestId == null) {
                    stopService(Intent(this@MainActivity, DriverForegroundService::class.java))
                }
            }
        }
    }

    // Starts the foreground service in trip-tracking mode for this request.
    fun startHireLocationSharing(requestId: String, originLat: Double, originLng: Double) {
        val trackIntent = Intent(this, DriverForegroundService::class.java).apply {
            putExtra("track_request_id", requestId)
            putExtra("track_origin_lat", originLat)
            putExtra("track_origin_lng", originLng)
        }
        ContextCompat.startForegroundService(this, trackIntent)
    }

    /**
     * Sets the visible toggle AND pushes the availability through
     * [syncHireAvailability], so the two cannot drift apart.
     */
    fun setHireAvailability(enabled: Boolean) {
        // Detach the listener so setting the toggle programmatically does not
        // fire syncHireAvailability a second time.
        binding.switchHireAvailable.setOnCheckedChangeListener(null)
        binding.switchHireAvailable.isChecked = enabled
        binding.switchHireAvailable.setOnCheckedChangeListener { _, checked -> syncHireAvailability(checked) }
        // The write runs even when the toggle already showed this value, so the database and
        // listeners are always brought into line.
        syncHireAvailability(enabled)
    }

    // ===== Driver Hire Request Listener =====

    private var hireChildListener: ChildEventListener? = null
    private lateinit var hireRequestsRef: DatabaseReference
    // Bounded to the latest 50 requests.
    private val hireRequestsQuery: Query by lazy {
        // limitToLast(50) fires onChildAdded for up to 50 existing requests on every attach. The
        // pending and age checks in handleIncomingHireRequest drop the old ones.
        hireRequestsRef.limitToLast(50)
    }

    // Watches the active hire request for passenger cancellation
    private var activeHireRef: DatabaseReference? = null
    private var activeHireListener: ValueEventListener? = null

    // Runs the delayed cluster rechecks and the accept-lock backstop.
    private val clusterRecheckHandler = Handler(Looper.getMainLooper())
    private val clusterRecheckScheduled = mutableSetOf<String>()
    internal var isAcceptingHire = false

    private fun startListeningForHireRequests() {
        // Only one child listener is ever attached. A second call while listening does nothing, so
        // repeated toggles do not multiply events.
        if (hireChildListener != null) return

        hireChildListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                handleIncomingHireRequest(snapshot)
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                val requestId = snapshot.key ?: return
                val status = snapshot.child("status").getValue(String::class.java) ?: return

                // A status change on the active hire only matters when it is a cancel. Its other
                // changes must not be treated as a lost offer, so this branch returns in all
                // cases.
                if (requestId == activeHireRequestId) {
                    if (status == "cancelled") {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "Passenger cancelled the hire.", Toast.LENGTH_LONG).show()
                            clearActiveHireUI()
                        }
                    }
                    return
                }

                // Accepted, cancelled or expired — stop ringing for it.
                if (status != "pending") onOfferNoLongerAvailable(requestId, status)
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                // A deleted request is no longer on offer.
                val requestId = snapshot.key ?: return
                // A deleted active hire is not handled here. The active-hire watcher sees that
                // node instead.
                if (requestId != activeHireRequestId) onOfferNoLongerAvailable(requestId, null)
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) = Unit
            override fun onCancelled(error: DatabaseError) {
                ErrorLogger.log(error.toException(), "hireRequests.childListener")
            }
        }

        // hireRequestsRef must already be set here, because the lazy query reads it on first use.
        hireRequestsQuery.addChildEventListener(hireChildListener!!)
    }

    private fun stopListeningForHireRequests() {
        hireChildListener?.let { hireRequestsQuery.removeEventListener(it) }
        hireChildListener = null
    }

    internal fun watchActiveHire(requestId: String) {
        // Detach any previous listener first
        stopWatchingActiveHire()
        val ref = hireRequestsRef.child(requestId)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A late event from a watcher for an earlier request is ignored once the active
                // hire has changed.
                if (activeHireRequestId != requestId) return
                val status = snapshot.child("status").getValue(String::class.java) ?: return
                if (status == "cancelled" || status == "expired") {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Passenger cancelled the hire.", Toast.LENGTH_LONG).show()
                        clearActiveHireUI()
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {
                ErrorLogger.log(error.toException(), "watchActiveHire")
            }
        }
        ref.addValueEventListener(listener)
        activeHireRef = ref
        activeHireListener = listener
    }

    private fun stopWatchingActiveHire() {
        activeHireListener?.let { activeHireRef?.removeEventListener(it) }
        activeHireListener = null
        activeHireRef = null
    }

    internal fun handleIncomingHireRequest(snapshot: DataSnapshot) {
        // The same gate covers live child events, notification rechecks, cluster rechecks and the
        // offer queue. A driver who is off or mid-trip never gets a dialog from any of them.
        if (!isAvailableForHire || activeHireRequestId != null) return

        val status = snapshot.child("status").getValue(String::class.java) ?: return
        if (status != "pending") return

        // Never alert for a request nobody can still be waiting on.
        val timestamp = snapshot.child("timestamp").getValue(Long::class.java) ?: 0L
        // A request with no timestamp counts as time 0. Its age is then enormous, so it is always
        // dropped as stale.
        val ageMs = System.currentTimeMillis() - timestamp
        if (ageMs > REQUEST_STALE_MS) return

        val requestId = snapshot.key ?: return
        // A request for the other station reaches this driver only after the
        // fallback window has passed.
        val requestCluster = snapshot.child("cluster").getValue(String::class.java) ?: ""
        // The hold-back needs both clusters known. A request or driver with an empty cluster is
        // offered at once. For example, a request for the other station that is 20 s old is
        // rechecked 40 s later (60 000 − 20 000 ms).
        if (requestCluster.isNotEmpty() && driverCluster.isNotEmpty() &&
            requestCluster != driverCluster && ageMs < CLUSTER_FALLBACK_MS
        ) {
            scheduleClusterFallbackRecheck(requestId, CLUSTER_FALLBACK_MS - ageMs)
            return
        }

        val destName = snapshot.child("destName").getValue(String::class.java) ?: "Unknown"
        val distKm = snapshot.child("distanceKm").getValue(Double::class.java) ?: 0.0
        val passengerPhone = snapshot.child("passengerPhone").getValue(String::class.java) ?: "—"
        val originLat = snapshot.child("originLat").getValue(Double::class.java) ?: 0.0
        val originLng = snapshot.child("originLng").getValue(Double::class.java) ?: 0.0
        // A request without a fare node falls back to the distance-based fare.
        val fare = snapshot.child("fare").getValue(Int::class.java)
            ?: AppConfig.fallbackFare(distKm)

        runOnUiThread {
            showHireRequestDialog(requestId, destName, distKm, fare, passengerPhone, originLat, originLng)
        }
    }

    /** Re-reads the request once the other station has had its chance. */
    private fun scheduleClusterFallbackRecheck(requestId: String, delayMs: Long) {
        if (!clusterRecheckScheduled.add(requestId)) return
        // clusterRecheckScheduled holds at most one pending recheck per request. Repeated child
        // events for the same request inside the window do not stack timers. The delay is clamped
        // to 0, so a request that aged past the window while queued is read at once.
        clusterRecheckHandler.postDelayed({
            clusterRecheckScheduled.remove(requestId)
            if (isFinishing || isDestroyed || !::hireRequestsRef.isInitialized) return@postDelayed
            hireRequestsRef.child(requestId).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (isFinishing || isDestroyed) return
                    // The fresh snapshot goes back through the full gate. A request that was
                    // taken, cancelled or turned stale in the meantime is dropped there.
                    handleIncomingHireRequest(snapshot)
                }

                override fun onCancelled(error: DatabaseError) {
                    ErrorLogger.log(error.toException(), "scheduleClusterFallbackRecheck")
                }
            })
        }, delayMs.coerceAtLeast(0L))
    }

    private fun showHireRequestDialog(
        requestId: String, destName: String, distKm: Double, fare: Int,
        passengerPhone: String, originLat: Double, originLng: Double,
        fromNotification: Boolean = false
    ) {
        if (activeHireRequestId != null || isFinishing) return

        // One dialog at a time: a second request, or one that arrives while an accept is still in
        // flight, is queued instead.
        if (isHireDialogShowing || isAcceptingHire) { enqueueOffer(requestId); return }
        // These flags are cleared only in the dismiss listener. Every way out of the dialog has to
        // go through dismiss().
        isHireDialogShowing = true
        hireDialogRequestId = requestId

        // A notification tap already made the sound — starting it would double up.
        if (!fromNotification) HireRinger.start(this, requestId, 0L)

        val dialogView = layoutInflater.inflate(R.layout.dialog_hire_request, null)

        dialogView.findViewById<TextView>(R.id.tvDialogDest).text = destName
        // A request without a measured distance hides the distance column.
        dialogView.findViewById<View>(R.id.colDialogDist).visibility =
            if (distKm > 0.0) View.VISIBLE else View.GONE
        // The text is set even when the column is hidden, so a missing distance shows nothing
        // rather than "~0.0 km".
        dialogView.findViewById<TextView>(R.id.tvDialogDist).text = "~%.1f km".format(distKm)
        dialogView.findViewById<TextView>(R.id.tvDialogFare).text = "₹$fare"
        dialogView.findViewById<TextView>(R.id.tvDialogPhone).text = passengerPhone

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // Transparent window so only the rounded card shape is visible, no default square backing
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Volume keys silence the ringing.
        dialog.setOnKeyListener { _, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
                event.action == KeyEvent.ACTION_DOWN &&
                HireRinger.silenceFromVolumeKey()
            ) {
                true
            } else {
                false
            }
        }

        // Every dismissal path runs through this one listener.
        dialog.setOnDismissListener {
            isHireDialogShowing = false
            hireDialog = null
            hireDialogRequestId = null
            // Stopping by request id only silences this offer. Ringing for another request is left
            // alone.
            HireRinger.stopFor(requestId)
            showNextQueuedOffer()
        }

        // The dialog is dismissed before the accept starts. The dismiss listener then tries the
        // next queued offer, and showNextQueuedOffer holds back while isAcceptingHire is set.
        dialogView.findViewById<Button>(R.id.btnDialogAccept).setOnClickListener(
            ConfirmClickListener(requestId, dialog, this, passengerPhone, fare, destName, originLat, originLng, distKm)
        )
        dialogView.findViewById<Button>(R.id.btnDialogDecline).setOnClickListener {
            HireRinger.stopFor(requestId)
            confirm("Decline this request?",
                "This hire will go to another driver.", "Decline", onConfirm = DismissDialogAction(dialog))
        }

        hireDialog = dialog
        dialog.show()
    }

    /** A second offer waits its turn instead of replacing the one on screen. */
    internal fun enqueueOffer(requestId: String) {
        // Both the offer already on screen and the hire in progress are excluded. A second read of
        // the same request does not show it twice.
        if (requestId == hireDialogRequestId || requestId == activeHireRequestId) return
        // Cap the queue.
        if (queuedOfferIds.size >= MAX_QUEUED_OFFERS) return
        // Offers past MAX_QUEUED_OFFERS (10) are dropped, not queued. They can still reach this
        // driver through a later recheck or notification tap.
        queuedOfferIds.add(requestId)
    }

    internal fun showNextQueuedOffer() {
        // Not while an accept is in progress; the accept backstop re-enters this
        // once the lock is released.
        if (isAcceptingHire) return
        // …nor during a running trip.
        if (activeHireRequestId != null) return
        // …nor while a request dialog is on screen or the activity is going away.
        if (isHireDialogShowing || isFinishing || isDestroyed) return
        if (!::hireRequestsRef.isInitialized) return
        // queuedOfferIds is a LinkedHashSet, so offers come out in arrival order and an id can
        // never sit in the queue twice.
        val next = queuedOfferIds.firstOrNull() ?: return
        // The id leaves the queue before the read. A read that fails or finds nothing to show
        // never returns it, and the next id is tried instead.
        queuedOfferIds.remove(next)
        hireRequestsRef.child(next).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFinishing || isDestroyed) return
                handleIncomingHireRequest(snapshot)
                // Nothing left to show (expired, already taken) → try the next.
                if (!isHireDialogShowing) showNextQueuedOffer()
            }
            override fun onCancelled(error: DatabaseError) {
                ErrorLogger.log(error.toException(), "showNextQueuedOffer")
                showNextQueuedOffer()
            }
        })
    }

    /**
     * Withdraws an offer from both places it can live: the dialog on screen and
     * the queue behind it.
     */
    private fun onOfferNoLongerAvailable(requestId: String, status: String?) {
        HireRinger.stopFor(requestId)
        queuedOfferIds.remove(requestId)
        // The queue is cleaned for every withdrawn offer, but the dialog and toast only react when
        // this is the offer on screen.
        if (hireDialogRequestId != requestId) return
        runOnUiThread {
            // Re-checked on the main thread: the dialog may have moved on between
            // the event and this post.
            if (hireDialogRequestId != requestId) return@runOnUiThread
            // Dismissing runs the dialog's dismiss listener. That stops the ringer again and moves
            // on to the next queued offer.
            hireDialog?.takeIf { it.isShowing }?.dismiss()
            val reason = when (status) {
                "cancelled" -> "The passenger cancelled this request."
                "expired" -> "This request expired."
                else -> "Another driver accepted this request."
            }
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        }
    }

    internal fun acceptHireRequest(requestId: String, destName: String, fare: Int, passengerPhone: String, originLat: Double, originLng: Double, distKm: Double) {
        val uid = auth.currentUser?.uid ?: return

        // Lock immediately — the transaction lands asynchronously.
        isAcceptingHire = true
        // Backstop: release the lock if the accept never resolves, otherwise
        // this driver stays locked out of new requests indefinitely.
        clusterRecheckHandler.postDelayed({
            // This runs ACCEPT_TIMEOUT_MS (15 s) after Accept. It only acts if the transaction has
            // neither failed nor produced an active hire. The handler is cleared in onDestroy, so
            // it never fires on a dead screen.
            if (isAcceptingHire && activeHireRequestId == null) {
                isAcceptingHire = false
                showNextQueuedOffer()
            }
        }, ACCEPT_TIMEOUT_MS)

        // A compare-and-set, not a read-then-write: two drivers pressing Accept
        // within the same round trip would both see "pending" and both win.
        hireRequestsRef.child(requestId).runTransaction(
            AcceptHireTransactionHandler(uid, this, requestId, passengerPhone, destName, fare, originLat, originLng)
        )
    }

    internal fun populateHireDetailsCard(
        requestId: String, passengerPhone: String, destName: String,
        fare: Int, originLat: Double, originLng: Double
    ) {
        activeHirePhone = passengerPhone
        activeHireDestName = destName
        activeHireFare = fare

        binding.tvHirePassengerPhone.text = passengerPhone
        // Five decimals are about one metre of latitude.
        binding.tvHirePickupCoords.text = "%.5f\n%.5f".format(originLat, originLng)
        binding.tvHireDestDisplay.text = destName
        binding.tvHireDriverFare.text = "₹$fare"

        // The card text is filled even before the map is ready. Only the pickup marker and camera
        // move wait for it.
        if (!::map.isInitialized) return
        hirePickupMarker?.remove()
        val pickupLatLng = LatLng(originLat, originLng)
        hirePickupMarker = map.addMarker(
            MarkerOptions().position(pickupLatLng)
                .title("Passenger Pickup")
                .icon(makeLabeledMarker("Pickup", ContextCompat.getColor(this, R.color.success)))
        )
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 15f))
    }

    private fun callPassenger() {
        // A restored hire without a phone number stores "", which lands here instead of dialling
        // an empty number.
        if (activeHirePhone.isEmpty()) {
            Toast.makeText(this, "No phone number available.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$activeHirePhone")))
        } catch (e: ActivityNotFoundException) {
            // Tablet / no SIM: at least get the number somewhere usable.
            copyToClipboard("Passenger phone", activeHirePhone)
            Toast.makeText(this, "No phone app. Number copied: $activeHirePhone", Toast.LENGTH_LONG).show()
            ErrorLogger.log(e, "callPassenger")
        }
    }

    private fun copyToClipboard(label: String, text: String) {
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
        } catch (_: Exception) { /* best effort */ }
    }

    internal fun finishActiveHire(finalStatus: String) {
        // Without an active hire there is nothing to finish, so a second tap after the first has
        // cleared the state writes nothing.
        val requestId = activeHireRequestId ?: return
        stopWatchingActiveHire()
        // Write the final status
        hireRequestsRef.child(requestId).child("status").setValue(finalStatus)
        // Delete the per-request location node
        database.child("hireDriverLoc").child(requestId).removeValue()
        // Write to driver's personal history
        val driverUid = auth.currentUser?.uid
        if (driverUid != null) {
            // The history record is built from activeHireDestName, activeHireFare and
            // activeHirePhone. It must be written before clearActiveHireUI resets them to empty
            // and zero.
            val histRef = database.child("hireHistory/driver/$driverUid/$requestId")
            histRef.setValue(mapOf(
                "destName" to activeHireDestName,
                "fare" to activeHireFare,
                "timestamp" to System.currentTimeMillis(),
                "status" to finalStatus,
                "passengerPhone" to activeHirePhone
            ))
        }
        // The status write, location delete and history write are not awaited. The UI is cleared
        // whether or not they reach the server.
        clearActiveHireUI()
    }

    private fun clearActiveHireUI() {
        // Clear the crash-recovery pointer so a relaunch does not resurrect a finished trip.
        auth.currentUser?.uid?.let { database.child("users").child(it).child("activeDriverHireId").removeValue() }
        stopWatchingActiveHire()
        // The id is cleared before availability is touched. Otherwise syncHireAvailability would
        // still see a hire and keep the service running.
        activeHireRequestId = null
        activeHirePhone = ""
        activeHireDestName = ""
        activeHireFare = 0
        hirePickupMarker?.remove()
        hirePickupMarker = null
        // A waiting driver becomes available again; otherwise the service stops.
        if (currentDriverStatus == "waiting" && !isAvailableForHire) {
            // Only a driver still in "waiting" is switched back on. This restarts the hire
            // listener and the service through syncHireAvailability.
            setHireAvailability(true)
        } else if (!isAvailableForHire) {
            // Availability is already off here, so syncHireAvailability will not run. The
            // trip-tracking service has to be stopped directly.
            stopService(Intent(this, DriverForegroundService::class.java))
        }
        binding.bottomNav.selectedItemId = R.id.nav_passengers
        showPassengersTab()
    }

    private fun showDriverHireHistory() {
        val uid = auth.currentUser?.uid ?: return
        // The 50 newest records by timestamp arrive oldest first, then are reversed to show the
        // newest at the top.
        database.child("hireHistory/driver/$uid").orderByChild("timestamp").limitToLast(50).get()
            .addOnSuccessListener { snapshot ->
                val items = snapshot.children.toList().reversed()
                if (items.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle("Trip History")
                        .setMessage("No completed trips yet.")
                        .setPositiveButton("OK", null)
                        .show()
                    return@addOnSuccessListener
                }
                val sdf = SimpleDateFormat("dd MMM, h:mm a", Locale.getDefault())
                val dp = (8 * resources.displayMetrics.density).toInt()
                val container = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp * 2, dp, dp * 2, dp)
                }
                for (child in items) {
                    val destName  = child.child("destName").getValue(String::class.java) ?: ""
                    // Numbers come back from the database as Long, so the stored Int fare is read
                    // as Long.
                    val fare      = child.child("fare").getValue(Long::class.java) ?: 0L
                    val timestamp = child.child("timestamp").getValue(Long::class.java) ?: 0L
                    val status    = child.child("status").getValue(String::class.java) ?: ""
                    val phone     = child.child("passengerPhone").getValue(String::class.java) ?: ""
                    val dateStr   = sdf.format(Date(timestamp))
                    val icon      = if (status == "completed") "✅" else "❌"
                    // With no " to " in the name, substringAfter returns the whole name.
                    val dest      = destName.substringAfter(" to ", destName)
                    val tv = TextView(this).apply {
                        text      = "$icon  $dest  —  ₹$fare\n$dateStr  •  $phone"
                        textSize  = 13f
                        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.textPrimary))
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = dp }
                    }
                    container.addView(tv)
                }
                val scrollView = ScrollView(this).apply { addView(container) }
                AlertDialog.Builder(this)
                    .setTitle("Trip History")
                    .setView(scrollView)
                    .setPositiveButton("Close", null)
                    .show()
            }
            .addOnFailureListener { e ->
                ErrorLogger.log(e, "showDriverHireHistory")
                Toast.makeText(this, "Could not load history: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // User accepted Google's "turn on location" dialog — start reading fixes.
        if (requestCode == LOCATION_SETTINGS_REQUEST && resultCode == RESULT_OK) {
            // Only acceptance restarts location. A decline leaves things as they are, and
            // locationResolutionAsked stops a second prompt.
            startLocationUpdates()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fused updates, platform listener, receiver and all database listeners are released
        // here. None of them can call back into a destroyed activity.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        locHandler.removeCallbacksAndMessages(null)
        try { locationManager?.removeUpdates(fallbackListener) } catch (_: Exception) {}
        fakeLocReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        fakeLocReceiver = null
        clusterRecheckHandler.removeCallbacksAndMessages(null)
        clusterRecheckScheduled.clear()
        stopListeningForHireRequests()
        stopWatchingActiveHire()
        passengersListener?.let { passengersRef.removeEventListener(it) }
        passengersListener = null
    }
}
