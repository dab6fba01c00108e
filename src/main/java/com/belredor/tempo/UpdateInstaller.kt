package com.belredor.tempo

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app update path: download the published APK, verify its SHA-256 digest, and hand it to
 * [PackageInstaller] as a full-install session for this app's own package that asks for no
 * user action (Android 12+) and requests update ownership (Android 14+).
 *
 * Security model: the APK must match the published SHA-256 before it is installed;
 * PackageInstaller itself further enforces the signing key match.
 *
 * Reliability model: downloads write to a per-version `.part` file and resume via an HTTP
 * `Range` request on every retry and on a later attempt, so a connection drop late in the
 * download never restarts it from zero. Progress can be reported to a system notification.
 * After the install session is committed, [consumeCompletedUpdate] tells the app on its
 * next open that the update finished.
 */
object UpdateInstaller {

    private const val TAG = "updateInstaller"
    /**
     * This counts connection attempts, not resumes. Each attempt resumes from the current partial
     * length.
     */
    private const val MAX_ATTEMPTS = 4
    private const val RETRY_BASE_MS = 2_000L

    // Records which versionCode is being installed so [consumeCompletedUpdate] can confirm on
    // the next open that the install actually landed.
    private const val PREFS = "driver_update_prefs"
    private const val KEY_PENDING_VERSION = "pending_update_version"

    /** Minimum gap between progress notifications. */
    private const val NOTIFY_STEP_MS = 1_000L

    /**
     * A single worker thread serializes start and prefetch work.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(false)
    private val prefetching = AtomicBoolean(false)

    /**
     * Written from the main thread and the download worker, read by the worker — so it must
     * be volatile. Lets a user-tapped install preempt a background prefetch.
     */
    @Volatile private var interactiveWanted = false

    /**
     * versionCode of the most recent prefetch attempt; repeated calls for the same version
     * are ignored instead of spawning another download.
     */
    @Volatile
    private var prefetchedVersion = 0L

    /** Throttles notification posting; only touched from the single download executor thread. */
    private var lastNotifyMs = 0L

    interface Listener {
        /**
         * Drives the UI progress affordance during the download phase. [percent] is 0‥100 when
         * the server reported a Content-Length, or -1 while the total size is unknown.
         * [downloadedBytes] is the absolute byte count already on disk (so a resumed download
         * starts at the true offset, not zero).
         */
        fun onProgress(percent: Int, downloadedBytes: Long)
        /** No "install unknown apps" grant yet — caller should ask and retry. */
        fun onNeedsPermission()
        fun onFailed(reason: String)
        /** APK written and handed to the installer session. */
        fun onHandedToInstaller()
    }

    /**
     * Returns the version that was pending an install when [currentVersionCode] has reached it,
     * else null. The marker is cleared on any call that finds one, so it fires once.
     *
     * Also sweeps the leftover `update-*.apk` downloads and takes down the "Installing…"
     * notification.
     */
    fun consumeCompletedUpdate(context: Context, currentVersionCode: Long): Long? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = prefs.getLong(KEY_PENDING_VERSION, 0L)
        if (pending == 0L) return null
        prefs.edit().remove(KEY_PENDING_VERSION).apply()
        clearDownloads(context)
        // The install has landed — take the "Installing…" notification down so the driver's
        // shade doesn't show a stale handoff banner.
        UpdateInstallReceiver.clearInstallingNotification(context)
        // The marker is already removed above, so a pending version the app hasn't reached yet is
        // dropped and null is returned. For example, pending 42 with current 41 returns null, and
        // a later open with 42 also returns null.
        return pending.takeIf { currentVersionCode >= it }
    }

    /** Drops every cached update APK + partial (after install or on version mismatch). */
    fun clearDownloads(context: Context) {
        try {
            // listFiles returns null when the directory can't be listed, and the safe call then
            // skips deletion.
            context.cacheDir
                .listFiles { f -> f.name.startsWith("update-") && (f.name.endsWith(".apk") || f.name.endsWith(".apk.part")) }
                ?.forEach { it.delete() }
        } catch (e: Exception) {
            ErrorLogger.log(e, "updateInstaller.clearDownloads")
        }
    }

    /**
     * Downloads with retry + resume, verifies, and commits an install session. [listener]
     * callbacks are delivered on the main thread. The mutex is released before the final
     * [Listener.onFailed] / [Listener.onHandedToInstaller] callback is posted, so a retry
     * triggered from inside the callback can pass the `compareAndSet` guard.
     */
    fun start(activity: Activity, url: String, expectedSha256: String, versionCode: Long, listener: Listener) {
        // A second call while one is in progress returns without invoking any listener callback.
        if (!running.compareAndSet(false, true)) return
        interactiveWanted = true   // this is a USER-initiated install — preempt any background prefetch

        // These early exits run on the caller's thread and clear both flags before the callback,
        // so the callback may call start again.
        if (!UpdatePermission.isGranted(activity)) {
            // Release the mutex IMMEDIATELY — there's no async work here, the listener
            // callback is already on the main thread.
            interactiveWanted = false
            running.set(false)
            listener.onNeedsPermission()
            return
        }
        if (url.isBlank()) {
            interactiveWanted = false
            running.set(false)
            listener.onFailed("No update link is configured. Please contact the operator.")
            return
        }
        if (expectedSha256.isBlank()) {
            interactiveWanted = false
            running.set(false)
            listener.onFailed("This update cannot be verified. Please use the link below.")
            return
        }

        // The download needs context only for cacheDir + notifications, so hold the
        // application context rather than the caller's Activity.
        val appContext = activity.applicationContext
        executor.execute {
            // The executor runs tasks one at a time, so a prefetch and an interactive download
            // never write the same `.part` concurrently.
            interactiveWanted = false   // single-threaded executor: any prefetch has already yielded
            // Fixed per-version file names (not createTempFile) so a retry — or the next app open —
            // can RESUME the partial download via a Range request instead of starting over.
            val apk = File(appContext.cacheDir, "update-$versionCode.apk")
            val part = File(appContext.cacheDir, "update-$versionCode.apk.part")
            try {
                // A previous attempt may have already finished AND cached this exact version —
                // skip the download if the cached APK still passes the digest check.
                val alreadyCached = apk.isFile && sha256Of(apk) == expectedSha256
                if (!alreadyCached) {
                    fetch(appContext, url, part, notify = true, onProgress = { percent, bytes ->
                        main.post { listener.onProgress(percent, bytes) }
                    })

                    val actualSha = sha256Of(part)
                    // A mismatch also covers a file whose fetch returned early without throwing,
                    // since the hash is taken over whatever the partial holds.
                    if (actualSha != expectedSha256) {
                        // Discard the partial — the next retry re-downloads clean.
                        part.delete()
                        UpdateInstallReceiver.clearInstallingNotification(appContext)
                        ErrorLogger.log(IllegalStateException("digest mismatch: expected $expectedSha256, got $actualSha"), "updateInstaller.verify")
                        // Release mutex FIRST (so callbacks can re-call start), then post.
                        running.set(false)
                        main.post { listener.onFailed("The download was incomplete. Please try again.") }
                        return@execute
                    }
                    // Promote the verified file to the stable name the installer + cache logic use.
                    if (!part.renameTo(apk)) {
                        part.copyTo(apk, overwrite = true)
                        part.delete()
                    }
                }

                install(appContext, apk, versionCode)
                running.set(false)
                // Posted only after the mutex is cleared, matching the failure paths.
                main.post { listener.onHandedToInstaller() }
            } catch (e: Exception) {
                // The COMPLETE file (if any) was bad — drop it. The `.part` is kept so the next
                // open resumes rather than re-downloading the whole APK.
                apk.delete()
                // A mid-download throw must also take down any notification — onFailed shows an
                // in-app error instead.
                UpdateInstallReceiver.clearInstallingNotification(appContext)
                ErrorLogger.log(e, "updateInstaller.start")
                // This is checked after the complete APK is deleted. length() is 0 when the
                // partial doesn't exist, which selects the non-resumable message.
                val resumable = part.length() > 0
                running.set(false)
                main.post {
                    listener.onFailed(
                        if (resumable) "Download interrupted. Tap Retry — it will carry on from where it stopped."
                        else "Download failed. Check your connection and try again."
                    )
                }
            }
        }
    }

    /**
     * Auto-download the update APK in the background — no UI, no dialogs, no install
     * commit. The retry-with-resume + SHA-verify machinery of [start] is reused, so a
     * dropped download picks up from where it stopped on the next attempt rather than
     * starting over. A call for a version already attempted in this process, or while an
     * install is running, is a no-op; a cached APK that already passes the digest check is
     * not downloaded again.
     *
     * Never shows a permission prompt: `start()` checks it before launching
     * `PackageInstaller`. When the driver taps "Update", `start()` uses the same
     * `update-$versionCode.apk` file name and skips the download if the cached APK verifies,
     * going straight to install. A failed prefetch is silent.
     */
    fun prefetch(context: Context, url: String, expectedSha256: String, versionCode: Long) {
        if (url.isBlank() || expectedSha256.isBlank()) return
        if (versionCode <= 0L) return
        // Same version we already tried to fetch this process — don't spawn another worker.
        if (prefetchedVersion == versionCode) return
        // An install is actively running — don't kick off a parallel download.
        if (running.get()) return
        if (!prefetching.compareAndSet(false, true)) return
        // Set even if the download later fails, so a failed prefetch is not retried for this
        // version until the process restarts.
        prefetchedVersion = versionCode

        val appContext = context.applicationContext
        executor.execute {
            // These are the same names start uses, so a verified prefetch lets start skip the
            // download.
            val apk = File(appContext.cacheDir, "update-$versionCode.apk")
            val part = File(appContext.cacheDir, "update-$versionCode.apk.part")
            try {
                // This exact version already cached? Re-verify its SHA so a torn write doesn't
                // silently bypass the security check, then treat it as ready.
                if (apk.isFile && sha256Of(apk) == expectedSha256) return@execute
                // Drop any other version's leftover downloads.
                clearOtherDownloads(appContext, keepVersion = versionCode)

                // The .part survives for resume; abort makes the worker yield to a tapped install
                // and notify = false keeps it visually quiet.
                fetch(appContext, url, part, notify = false, onProgress = { _, _ -> },
                    abort = { interactiveWanted })

                // The user tapped Update meanwhile — leave the .part alone for the interactive
                // path to resume, and don't promote it.
                if (interactiveWanted) return@execute

                // Same security stance as `start(...)`: unverified bytes don't get promoted to
                // the stable cached file name.
                if (sha256Of(part) == expectedSha256) {
                    if (!part.renameTo(apk)) {
                        part.copyTo(apk, overwrite = true)
                        part.delete()
                    }
                    // No install commit here — that happens on the next explicit user tap via
                    // `start()`.
                } else {
                    // A mismatched partial is removed so any later attempt downloads from byte 0
                    // rather than extending bad bytes.
                    part.delete()
                }
            } catch (_: Exception) {
                // Swallow: nothing to report to the user yet.
            } finally {
                // Runs on every exit path, including the early `return@execute` lines, so the
                // prefetch flag can't stay stuck at true.
                prefetching.set(false)
            }
        }
    }

    /**
     * Wipe every cached update APK and partial except the ones for [keepVersion].
     */
    private fun clearOtherDownloads(context: Context, keepVersion: Long) {
        try {
            context.cacheDir
                .listFiles { f ->
                    f.name.startsWith("update-") && (f.name.endsWith(".apk") || f.name.endsWith(".apk.part")) &&
                        !f.name.startsWith("update-$keepVersion.apk")
                }
                ?.forEach { it.delete() }
        } catch (e: Exception) {
            ErrorLogger.log(e, "updateInstaller.clearOtherDownloads")
        }
    }

    /**
     * Downloads [url] into [part], resuming whatever it already holds via `Range`, retrying the
     * connection itself up to [MAX_ATTEMPTS]. Each attempt re-reads the file length so a retry
     * continues from the last written byte. Throws if every attempt fails.
     *
     * [notify] posts a "Downloading…" progress notification; the silent [prefetch] path
     * passes `false`.
     *
     * [abort] is polled between reads and before each attempt — when it flips true the
     * fetch returns without throwing, leaving the partial file on disk for resume.
     */
    private fun fetch(
        context: Context,
        url: String,
        part: File,
        notify: Boolean = true,
        abort: () -> Boolean = { false },
        onProgress: (percent: Int, downloadedBytes: Long) -> Unit,
    ) {
        var lastError: Exception? = null
        // With 4 attempts, the back-off waits are 2 s, 4 s and 6 s, at most 12 s of sleeping in
        // total.
        for (attempt in 1..MAX_ATTEMPTS) {
            // An abort returns normally, not by throwing, so callers must check their own abort
            // condition before trusting the partial.
            if (abort()) return
            try {
                downloadOnce(context, url, part, notify, abort, onProgress)
                return
            } catch (e: Exception) {
                lastError = e
                // Don't keep retrying a download that has been aborted.
                if (abort()) return
                // Don't pay the back-off wait after the FINAL attempt.
                if (attempt < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(RETRY_BASE_MS * attempt)
                    } catch (ie: InterruptedException) {
                        // Thread interrupt during back-off — restore the flag and give up with
                        // the download error.
                        Thread.currentThread().interrupt()
                        // This rethrows the current attempt's error, not an earlier one.
                        throw e
                    }
                }
            }
        }
        // lastError is only null if the loop body never ran.
        throw lastError ?: IllegalStateException("download failed with no error")
    }

    private fun downloadOnce(
        context: Context,
        url: String,
        part: File,
        notify: Boolean,
        abort: () -> Boolean,
        onProgress: (percent: Int, downloadedBytes: Long) -> Unit,
    ) {
        // Re-read on every attempt, so each retry asks only for the bytes after the last one
        // written.
        var resumeFrom = if (part.isFile) part.length() else 0L

        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            // Forbid gzip: Content-Length would carry the compressed size, and our byte total
            // (used for resume-Range + progress bars) would not match the on-disk file.
            conn.setRequestProperty("Accept-Encoding", "identity")
            // An open-ended range asks for everything from this offset to the end of the file.
            if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=$resumeFrom-")

            val status = conn.responseCode
            // The partial is deleted before throwing, so the retry in fetch resends with no Range
            // header and starts from byte 0.
            if (status == 416) {
                // The requested range is unsatisfiable, so the cached partial no longer matches
                // the server's asset. Discard it so the next attempt starts clean.
                part.delete()
                throw IllegalStateException("HTTP 416: cached partial no longer matches the server")
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalStateException("HTTP $status from update URL")
            }
            // A 200 answer to a Range request means the server ignored it and sent the whole body
            // — start the file over rather than appending a full copy onto the partial.
            val resuming = status == HttpURLConnection.HTTP_PARTIAL
            // This runs after the 200 check so the later FileOutputStream truncates the file and
            // the byte count restarts at 0.
            if (!resuming) resumeFrom = 0L

            // This is -1 when the server sends no Content-Length, which makes total -1 and percent
            // reporting indeterminate.
            val remaining = conn.contentLengthLong
            // A 206 reports only the remaining bytes, so the bytes already on disk are added back.
            // For example, a 10 MB partial plus a 30 MB Content-Length gives a 40 MB total, and
            // progress starts at 25%.
            val total = if (remaining > 0) remaining + resumeFrom else -1L

            conn.inputStream.use { input ->
                FileOutputStream(part, resuming).use { out ->
                    val buf = ByteArray(65_536)
                    var downloaded = resumeFrom
                    // Tracks the LAST-REPORTED percent so we fire onProgress only on whole-percent
                    // BOUNDARIES instead of on every 64 KB read.
                    var lastPercent = -1
                    var lastDownloaded = downloaded   // for unknown-total reporting cadence
                    // The first report carries the resume offset, so the UI jumps straight to the
                    // already-downloaded share.
                    onProgress(percentOf(downloaded, total), downloaded)
                    // Cooperative cancellation: if [abort] flips true mid-stream, stop reading and
                    // return — the partial file stays on disk for the next resume.
                    while (true) {
                        // Abort is only checked between reads, so a stalled read delays the stop
                        // until data arrives or the 30 s read timeout fires.
                        if (abort()) break
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        downloaded += read
                        val percent = percentOf(downloaded, total)
                        if (total > 0) {
                            // Determinate total: post only on whole-percent boundaries.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent, downloaded)
                                if (notify) notifyProgress(context, percent, downloaded)
                            }
                        } else {
                            // Unknown total: no percent to guard on, so fall back to a coarse
                            // ~256 KB byte-boundary cadence (-1 = indeterminate).
                            if (downloaded - lastDownloaded >= 262_144) {
                                lastDownloaded = downloaded
                                onProgress(-1, downloaded)
                                if (notify) notifyProgress(context, -1, downloaded)
                            }
                        }
                    }
                    // Flush the bytes to disk before the caller renames and installs the file.
                    out.fd.sync()
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Multiplies before dividing, in Long, so large files keep precision. For example, 1,500,000
     * of 4,000,000 bytes gives 37. coerceIn holds the result at 100 if more bytes arrive than
     * announced.
     */
    private fun percentOf(downloaded: Long, total: Long): Int =
        if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else -1

    private fun notifyProgress(context: Context, percent: Int, downloaded: Long) {
        val now = System.currentTimeMillis()
        // lastNotifyMs is only touched on the single executor thread, so this check-then-set needs
        // no lock.
        if (now - lastNotifyMs < NOTIFY_STEP_MS) return
        lastNotifyMs = now
        UpdateInstallReceiver.notifyDownloading(context, percent, downloaded)
    }

    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65_536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                md.update(buf, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Commits a full-install session for this app's own package, asking for no user action
     * (Android 12+) and requesting update ownership (Android 14+).
     */
    private fun install(context: Context, apk: File, versionCode: Long) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            params.setRequestUpdateOwnership(true)
        }
        // Record which version is being installed; [consumeCompletedUpdate] reads and clears
        // the marker on a later open.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_PENDING_VERSION, versionCode).apply()
        // The bytes are verified and the install is about to start — surface that on an
        // "Installing…" notification.
        UpdateInstallReceiver.notifyInstalling(context)
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        session.use { s ->
            try {
                s.openWrite("driver-$versionCode", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Data is synced to the session before commit so the installer reads the full APK.
                    s.fsync(out)
                }
            } catch (e: Exception) {
                // A failed write is abandoned so the session and its staged bytes don't linger.
                s.abandon()
                throw e
            }
            // Route the session callback to OUR receiver (not an activity). Mutable so the
            // framework can fill in the install result on the intent.
            val statusIntent = Intent(context, UpdateInstallReceiver::class.java)
                .setAction("com.belredor.tempo.INSTALL_STATUS")
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT can't overwrite another session's intent.
            val pending = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)
            s.commit(pending.intentSender)
        }
    }
}
