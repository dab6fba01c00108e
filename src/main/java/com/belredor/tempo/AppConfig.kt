package com.belredor.tempo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Remotely-tunable runtime configuration, read from Realtime DB node `/appConfig`.
 *
 * One place to change fare and stale thresholds without shipping an APK. A listener keeps
 * the cached values current. All fields fall back to the defaults baked into the app, so a
 * missing or unreachable node changes nothing.
 *
 * The minimum (forced) version is NOT cached here: [checkForceUpdate] reads it with a
 * one-shot fetch so a just-published config takes effect on the very next launch.
 *
 * The driver APK is delivered via a direct-download link ([driverUpdateUrl]).
 * [driverApkSha256] is the integrity check handed to the in-app updater.
 */
object AppConfig {

    private const val DB_URL = "https://app-config-db.example"

    @Volatile var farePerKm: Long = 30               // per-km rate for the local fallback fare
    @Volatile var passengerStaleMin: Long = 5
    @Volatile var departedStaleMin: Long = 20
    @Volatile var statusStaleMin: Long = 60
    @Volatile var hireArriveRadiusM: Long = 200      // meters

    // ── Driver in-app update (optional + forced), read from /appConfig ──────
    @Volatile var driverLatestVersion: Long = 0L     // optional-update trigger (> installed)
    /**
     * Blank disables the optional nudge and the dialog shows a contact-the-operator message
     * instead.
     */
    @Volatile var driverUpdateUrl: String = ""       // direct-download APK URL
    @Volatile var driverApkSha256: String = ""       // lowercased SHA-256; integrity check
    @Volatile var driverRolloutUids: String = ""     // comma-separated canary UIDs; blank = all
    /** Optional body text shown in the update dialog ("What's new"). */
    @Volatile var driverUpdateNotes: String = ""

    /** Called after a config snapshot is (re)applied. */
    @Volatile var onConfigChanged: (() -> Unit)? = null

    /**
     * Minutes to milliseconds, so 5 becomes 300_000.
     */
    val passengerStaleMs: Long get() = passengerStaleMin * 60_000L
    val departedStaleMs: Long get() = departedStaleMin * 60_000L
    val statusStaleMs: Long get() = statusStaleMin * 60_000L

    /**
     * Whether [uid] is covered by the staged rollout list. A blank list covers everyone.
     * While a rollout list is set and the uid is unknown (null), the answer is false.
     */
    fun isInRollout(uid: String?): Boolean {
        // Spaces and empty entries are dropped, so " a, ,b " yields [a, b]. A blank string yields
        // an empty list, which means everyone.
        val ids = driverRolloutUids.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return true            // no rollout gating → everyone
        return uid != null && uid in ids
    }

    /**
     * Whether this device should be nudged for an OPTIONAL update. Forced updates are never
     * gated — they apply to everyone.
     *
     * @param uid the signed-in driver's UID, or null (pre-auth).
     */
    fun optionalUpdateAvailable(currentVersionCode: Long, uid: String?): Boolean {
        // Strictly greater: a published version equal to the installed one is not an update.
        if (driverLatestVersion <= currentVersionCode) return false
        // Without a download link there is nothing to offer, whatever the version.
        if (driverUpdateUrl.isBlank()) return false
        return isInRollout(uid)
    }

    /** Client-side fallback fare, rounded up to a multiple of 5 with a floor of 80. */
    fun fallbackFare(distKm: Double): Int {
        // toInt() drops the fraction before the floor and the rounding, so 88.5 becomes 88 and
        // then 90. Because the floor is applied first, the result is never below 80.
        val raw = (distKm * farePerKm).toInt().coerceAtLeast(80)
        // Rounds up to the next multiple of 5 by adding 4 before the integer division. For
        // example, 2.9 km at 30/km gives 87, then (87 + 4) / 5 * 5 = 90, while 80 stays 80.
        return ((raw + 4) / 5) * 5
    }

    /** Attach a live listener to `/appConfig`. Safe to call once at startup. */
    fun start() {
        try {
            FirebaseDatabase.getInstance(DB_URL).reference.child("appConfig")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(s: DataSnapshot) {
                        // A key absent from the snapshot leaves the current value untouched. A
                        // deleted key keeps its last value rather than reverting to the default.
                        s.child("fare_per_km").getValue(Long::class.java)?.let { farePerKm = it }
                        s.child("passenger_stale_min").getValue(Long::class.java)?.let { passengerStaleMin = it }
                        s.child("departed_stale_min").getValue(Long::class.java)?.let { departedStaleMin = it }
                        s.child("status_stale_min").getValue(Long::class.java)?.let { statusStaleMin = it }
                        s.child("hire_arrive_radius_m").getValue(Long::class.java)?.let { hireArriveRadiusM = it }
                        s.child("driver_latest_version").getValue(Long::class.java)?.let { driverLatestVersion = it }
                        s.child("driver_update_url").getValue(String::class.java)?.let { driverUpdateUrl = it }
                        // Trimmed and lowercased here, in checkForceUpdate and in the pre-auth
                        // path, so all three hand the same form to the installer.
                        s.child("driver_apk_sha256").getValue(String::class.java)?.let { driverApkSha256 = it.trim().lowercase() }
                        s.child("driver_rollout_uids").getValue(String::class.java)?.let { driverRolloutUids = it }
                        s.child("driver_update_notes").getValue(String::class.java)?.let { driverUpdateNotes = it.trim() }
                        // Fires once per snapshot, only after every field has been applied, so the
                        // callback sees the whole new set.
                        onConfigChanged?.invoke()
                    }
                    override fun onCancelled(e: DatabaseError) { /* keep defaults/last values */ }
                })
        } catch (e: Exception) {
            // Offline at startup etc. — defaults stay in effect.
        }
    }

    /** Where the published latest-build JSON is read before sign-in; a run may point it elsewhere. */
    @Volatile var latestJsonUrl: String = "https://app-downloads.example/apk/driver-latest.json"

    /**
     * Forced-update check that works before sign-in: fetches the published latest-build JSON
     * and, if the installed version is below its minimum, shows the blocking update dialog.
     * Any failure fails open.
     */
    fun checkForceUpdatePreAuth(activity: Activity, currentVersionCode: Long) {
        // Network I/O runs off the main thread, where Android forbids it.
        Thread {
            try {
                val conn = URL(latestJsonUrl).openConnection() as HttpURLConnection
                // Two 5 s limits, so a dead network fails open after roughly 10 s at most.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val body = try {
                    // The return still runs the finally block, so the connection is disconnected
                    // on a non-200 response too.
                    if (conn.responseCode != 200) return@Thread
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(body)
                // A missing min_version reads as 0, which never triggers the dialog. Malformed
                // JSON throws at the line above and is swallowed below.
                val minVersion = json.optLong("min_version", 0L)
                val url = json.optString("url", "")
                val sha256 = json.optString("sha256", "").trim().lowercase()
                val notes = json.optString("notes", "").trim()
                if (currentVersionCode < minVersion) {
                    activity.runOnUiThread {
                        // The fetch can take seconds, so the activity may be closing by the time
                        // this runs on the UI thread.
                        if (!activity.isFinishing)
                            showUpdateDialog(activity, url, sha256, minVersion, notes = notes)
                    }
                }
            } catch (e: Exception) {
                // Offline or fetch failed — fail open, let the user through.
            }
        }.start()
    }

    /**
     * Non-blocking nudge when a newer build is published. The user can take it now
     * ("Update") or keep going ("Later") — unlike [checkForceUpdate] this never locks
     * the screen.
     */
    fun showOptionalUpdate(activity: Activity, currentVersionCode: Long) {
        if (activity.isFinishing) return
        // Keeps the target above the installed code even when driverLatestVersion is 0 or stale.
        // For example, installed 41 with latest 0 targets 42.
        showUpdateDialog(activity, driverUpdateUrl, driverApkSha256,
            driverLatestVersion.coerceAtLeast(currentVersionCode + 1),
            blocking = false, notes = driverUpdateNotes)
    }

    /**
     * Hard-gate: if the installed version is below the published minimum, block the app
     * with a dialog that launches [UpdateInstaller] to download + install.
     *
     * One-shot `get()` (not the live listener) so the freshest published values are used.
     * Any failure (offline, query error) fails open — a driver is never locked out of the
     * app on a config-read problem.
     */
    fun checkForceUpdate(activity: Activity, currentVersionCode: Long) {
        // getInstance or get() throwing here is swallowed, so the app is never blocked.
        try {
            FirebaseDatabase.getInstance(DB_URL).reference.child("appConfig").get()
                .addOnSuccessListener { s ->
                    val min = s.child("driver_min_version").getValue(Long::class.java)
                        ?: s.child("min_version_code").getValue(Long::class.java) ?: 0L
                    val url = s.child("driver_update_url").getValue(String::class.java) ?: ""
                    val sha256 = s.child("driver_apk_sha256").getValue(String::class.java)?.trim()?.lowercase() ?: ""
                    val latest = s.child("driver_latest_version").getValue(Long::class.java) ?: 0L
                    val notes = s.child("driver_update_notes").getValue(String::class.java)?.trim() ?: ""
                    if (currentVersionCode < min && !activity.isFinishing) {
                        // Targets the newest published build rather than the bare minimum. With
                        // min 40 and latest 42, the download is for 42.
                        showUpdateDialog(activity, url, sha256, maxOf(min, latest), notes = notes)
                    }
                }
        } catch (e: Exception) {
            // Offline at startup etc. — never block on a config-read failure.
        }
    }

    /**
     * The shared update dialog. In blocking mode (forced) the only way out is to update:
     * the dialog is non-cancelable and there is no dismiss button. In non-blocking mode
     * (optional) a "Later" button lets the user keep driving and update later.
     */
    private fun showUpdateDialog(
        activity: Activity,
        url: String,
        sha256: String,
        targetCode: Long,
        blocking: Boolean = true,
        notes: String = ""
    ) {
        // dp to px. At density 2.0, 16 dp is 32 px.
        val d = activity.resources.displayMetrics.density
        val status = TextView(activity).apply {
            text = if (blocking) "A newer version is required to keep using the app."
                   else "A newer version is available."
        }
        val notesText = TextView(activity).apply {
            text = notes
            textSize = 14f
            setPadding(0, (8 * d).toInt(), 0, 0)
            visibility = if (notes.isBlank()) View.GONE else View.VISIBLE
        }
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        val fallbackLabel = TextView(activity).apply {
            text = if (url.isBlank()) "No update link is configured. Please contact the operator."
                   else "If the update will not install, open this link in your browser:"
            textSize = 13f
            setPadding(0, (16 * d).toInt(), 0, 0)
        }
        val fallbackUrl = TextView(activity).apply {
            text = url
            textSize = 13f
            // Selectable so the driver can copy the link if every button fails.
            setTextIsSelectable(true)
            visibility = if (url.isBlank()) View.GONE else View.VISIBLE
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (16 * d).toInt(), (24 * d).toInt(), 0)
            addView(status); addView(notesText); addView(progress)
            addView(fallbackLabel); addView(fallbackUrl)
        }

        val builder = AlertDialog.Builder(activity)
            .setCancelable(!blocking)
            .setTitle(if (blocking) "Update required" else "Update available")
            .setView(body)
            .setPositiveButton("Update", null)        // wired in the OnShowListener below
            .setNeutralButton("Open in browser", null) // wired in the OnShowListener below
        // Only the optional dialog gets a way out.
        if (!blocking) builder.setNegativeButton("Later", null)
        val dialog = builder.create()

        // Reports download/install progress back into the dialog and re-enables the
        // Update button so the driver can tap again.
        val installerListener = object : UpdateInstaller.Listener {
            override fun onProgress(percent: Int, downloadedBytes: Long) {
                progress.visibility = View.VISIBLE
                if (percent >= 0) {
                    progress.isIndeterminate = false
                    progress.progress = percent
                    status.text = "Downloading update\u2026 $percent%"
                } else {
                    progress.isIndeterminate = true
                    // A negative percent means the total size is unknown, so the bar goes
                    // indeterminate and shows bytes instead. For example, 5_242_880 bytes shows as
                    // 5.0 MB.
                    status.text = "Downloading update\u2026 %.1f MB".format(downloadedBytes / 1_048_576.0)
                }
            }
            override fun onNeedsPermission() {
                progress.visibility = View.GONE
                status.text = "To install the update, allow this app to install apps."
                // Re-enabled and relabelled so the driver can start the download once the
                // permission is granted.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { isEnabled = true; text = "Allow" }
                UpdatePermission.promptForUpdate(activity)
            }
            override fun onHandedToInstaller() {
                progress.visibility = View.GONE
                status.text = "Ready to install. Confirm if Android asks you to."
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { isEnabled = true; text = "Install again" }
            }
            override fun onFailed(reason: String) {
                progress.visibility = View.GONE
                status.text = reason
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { isEnabled = true; text = "Retry" }
            }
        }

        // Buttons are wired after show() so a tap does not auto-dismiss the dialog. This lets a
        // blocking dialog stay up through download, permission and retry.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Gate the download on the install-unknown-apps permission first. If it's off,
                // send the driver to the grant prompt and bail — tapping Update again starts
                // the download.
                if (!UpdatePermission.isGranted(activity)) {
                    UpdatePermission.promptForUpdate(activity)
                    return@setOnClickListener
                }
                // Disabled so a second tap cannot start a parallel download. The listener
                // callbacks re-enable it.
                it.isEnabled = false
                status.text = "Starting download\u2026"
                // Clears progress left over from an earlier attempt before the new download
                // reports.
                progress.progress = 0
                progress.isIndeterminate = true
                progress.visibility = View.VISIBLE
                UpdateInstaller.start(activity, url, sha256, targetCode, installerListener)
            }
            // Fallback: open the update link outside the app. Available on every dialog.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                openUpdateTarget(activity, url)
            }
        }
        dialog.show()
    }

    /**
     * Fire a VIEW intent for [url]. If that fails (blank or no handler), fall back to the
     * Play Store app link, then to the Play Store web page, and finally show a toast.
     */
    private fun openUpdateTarget(activity: Activity, url: String) {
        // A blank URL skips straight to the store links.
        if (url.isNotBlank() && openUrl(activity, url)) return
        val pkg = activity.packageName
        if (openUrl(activity, "market://details?id=$pkg")) return
        if (openUrl(activity, "https://play.google.com/store/apps/details?id=$pkg")) return
        Toast.makeText(activity, "Could not open the update link. Please contact the operator.",
            Toast.LENGTH_LONG).show()
    }

    /** @return true if the VIEW intent was started without an exception. */
    private fun openUrl(activity: Activity, url: String): Boolean = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: Exception) {
        ErrorLogger.log(e, "forceUpdate.open")
        false
    }
}
