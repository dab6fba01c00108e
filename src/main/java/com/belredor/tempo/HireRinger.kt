package com.belredor.tempo

import android.content.Context
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * Rings the driver's phone (tone + vibration) for an incoming hire request, repeating every
 * [INTERVAL_MS] until the request is stopped, silenced, or [MAX_DURATION_MS] has passed.
 *
 *  * start() rings a given requestId at most once at a time (`ringingFor`)
 *  * resolved request ids are remembered (`silenced`) so they never ring again this session
 *  * a change of the ring volume while ringing (volume key press) silences the ring
 *  * playback and vibration failures are caught and logged per iteration
 */
object HireRinger {

    private const val TAG = "HireRinger"
    const val INTERVAL_MS = 2_000L
    private const val MAX_DURATION_MS = 30_000L
    private val VIBRATE_PATTERN = longArrayOf(0, 400, 200, 400)
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    internal var deadlineMs = 0L

    // Request ids that have been resolved this session. start() refuses to ring any of these.
    // Bounded so it can't grow without limit over a long session.
    private const val SILENCED_MEMORY = 20
    /**
     * Insertion-ordered so markSilenced can evict the oldest ids once there are more than 20.
     */
    private val silenced = LinkedHashSet<String>()

    // The hire id currently ringing, or null. Cleared by every stop().
    internal var ringingFor: String? = null

    // Watches system settings for a ring volume change while ringing; registered only while
    // ringing and unregistered on stop().
    private var volumeWatcher: ContentObserver? = null
    /**
     * -1 means no watcher is active. stopVolumeWatch resets it to -1.
     */
    internal var lastRingVolume = -1
    // The Context the watcher was registered with, held so stop() can unregister it.
    private var watchedContext: Context? = null

    /**
     * Start ringing for [requestId], looping until [deadlineMs] or [stop].
     * [firstDelayMs] is how long to wait before the first tone.
     */
    fun start(context: Context, requestId: String, firstDelayMs: Long) {
        // A resolved request never rings.
        if (requestId in silenced) return
        // Already ringing this exact hire — don't double-fire.
        if (ringingFor == requestId) return
        // Clears any previous hire's pending ticks, player, vibration and volume watcher before
        // this hire takes over.
        stop()
        ringingFor = requestId
        deadlineMs = System.currentTimeMillis() + MAX_DURATION_MS
        // The application context is kept so this singleton never holds an Activity through the
        // tick or the watcher.
        val appCtx = context.applicationContext
        // Runs after ringingFor is set, so a volume change caught from here on silences this hire.
        startVolumeWatch(appCtx)
        val tick = object : Runnable {
            override fun run() {
                // A tick left over from an earlier hire exits here instead of ringing for the
                // wrong request.
                if (ringingFor != requestId) return // resolved / replaced — stop
                // The deadline counts from start(), including firstDelayMs. With no first delay,
                // tones play at about 0, 2, …, 28 s (15 rings), and the tick near 30 s stops.
                if (System.currentTimeMillis() >= deadlineMs) { stop("deadline"); return }
                playOnce(appCtx)
                vibrateOnce(appCtx)
                handler.postDelayed(this, INTERVAL_MS)
            }
        }
        handler.postDelayed(tick, firstDelayMs)
    }

    /** Stop ringing (also clears any pending triggers of a previous hire). Safe to call anytime. */
    @JvmOverloads
    fun stop(reason: String = "external") {
        // Cleared first so any tick that still runs sees a mismatch and exits.
        ringingFor = null
        // Drops every pending post on this private handler, which only this object uses.
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        try {
            vibrator?.cancel()
        } catch (_: Exception) {
        }
        vibrator = null
        stopVolumeWatch()
    }

    /** Marks [requestId] as resolved and stops the ring if it is the one currently ringing. */
    fun stopFor(requestId: String) {
        markSilenced(requestId)
        // Only stop if this phone is actually ringing this hire.
        if (ringingFor == requestId) stop("stopFor")
    }

    private fun markSilenced(requestId: String) {
        silenced.add(requestId)
        // LinkedHashSet keeps insertion order, so first() is the oldest id. Re-adding an existing
        // id does not refresh its place.
        while (silenced.size > SILENCED_MEMORY) silenced.remove(silenced.first())
    }

    /**
     * Silences the current ring after a volume-key press and remembers the hire so it doesn't ring
     * again. Returns false when nothing is ringing.
     */
    fun silenceFromVolumeKey(): Boolean {
        val requestId = ringingFor ?: return false
        markSilenced(requestId)
        stop("volumeKey")
        return true
    }

    private fun playOnce(context: Context) {
        // At most ONE live player: release the previous one before starting the next, so tones never
        // pile up. Played as a ringtone sound.
        releasePlayer()
        try {
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(context, DriverForegroundService.hireToneUri(context))
            // Release ONLY the player we were given (guard against a newer player replacing it).
            mp.setOnCompletionListener { done -> if (player === done) { done.release(); player = null } }
            // Returning true marks the error as handled.
            mp.setOnErrorListener { err, _, _ -> if (player === err) { err.release(); player = null }; true }
            // A player replaced before it finished preparing is never started.
            mp.setOnPreparedListener { prepared -> if (player === prepared) prepared.start() }
            mp.prepareAsync()
        } catch (e: Exception) {
            // No current player after a failure. The next tick tries a fresh one.
            player = null
            ErrorLogger.log(e, "HireRinger.playOnce")
        }
    }

    private fun vibrateOnce(context: Context) {
        try {
            // The vibrator is resolved once and cached. If the service is unavailable, this tick
            // skips vibration.
            val vib = vibrator ?: resolveVibrator(context)?.also { vibrator = it } ?: return
            if (!vib.hasVibrator()) return
            // Cancels the previous pattern before issuing the next one.
            vib.cancel()
            // The -1 means play once: 0 ms wait, 400 on, 200 off, 400 on, which is 1000 ms total
            // and fits inside the 2000 ms interval.
            val effect = VibrationEffect.createWaveform(VIBRATE_PATTERN, -1)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // The pattern doesn't repeat by itself; it is re-issued every interval until stop().
            vib.vibrate(effect, attrs)
        } catch (e: Exception) {
            ErrorLogger.log(e, "HireRinger.vibrateOnce")
        }
    }

    private fun resolveVibrator(context: Context): Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        vm?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Silences the ring when the ring stream volume changes (a volume key press) while ringing.
     * A no-op unless the ring volume actually changed.
     */
    @Suppress("DEPRECATION")
    private fun startVolumeWatch(context: Context) {
        stopVolumeWatch()
        try {
            // Without an AudioManager no watcher is registered, and the ring still runs to its
            // deadline or stop().
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            lastRingVolume = am.getStreamVolume(AudioManager.STREAM_RING)
            // Built on the main-thread handler, so onChange runs on the same thread as the ticks.
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    val now = try {
                        am.getStreamVolume(AudioManager.STREAM_RING)
                    } catch (_: Exception) {
                        return
                    }
                    // Any system setting change calls onChange. Only a different ring volume
                    // silences.
                    if (now != lastRingVolume) {
                        lastRingVolume = now
                        silenceFromVolumeKey()
                    }
                }
            }
            // Descendants are included, so changes under any system setting URI are reported.
            context.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                observer
            )
            // Stored only after registration succeeds, so stopVolumeWatch only unregisters an
            // observer that was registered.
            volumeWatcher = observer
            watchedContext = context
        } catch (e: Exception) {
            ErrorLogger.log(e, "HireRinger.startVolumeWatch")
        }
    }

    private fun stopVolumeWatch() {
        val observer = volumeWatcher ?: return
        try {
            watchedContext?.contentResolver?.unregisterContentObserver(observer)
        } catch (_: Exception) {
        }
        volumeWatcher = null
        watchedContext = null
        lastRingVolume = -1
    }

    private fun releasePlayer() {
        player?.let { try { it.release() } catch (_: Exception) {} }
        player = null
    }

    fun isRinging(): Boolean = ringingFor != null
}
