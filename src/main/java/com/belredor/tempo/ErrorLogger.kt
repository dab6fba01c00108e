package com.belredor.tempo

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ships errors to  /errorLogs/{pushId}  so they can be read straight
 * out of the Firebase console.
 *
 * Non-fatal errors are also recorded in Crashlytics (via [log]).
 *
 * ## Writing a log never throws
 * Every caller is already inside an error handler, so every public entry
 * point here swallows its own exceptions.
 *
 * Entries that cannot be sent yet (no signed-in user, or a failed write)
 * are queued in shared preferences and replayed by [flushPending].
 */
object ErrorLogger {

    private const val DB_URL = "https://app-rtdb.example"
    private const val APP_ID = "driver"

    private const val QUEUE_PREFS = "tempo_error_queue"
    private const val KEY_QUEUE = "pending"
    private const val MAX_QUEUED = 20
    /**
     * Set by init and read from whichever thread logs. Until init runs, queuePrefs is null, so
     * entries that cannot be sent are dropped.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * These stay "?" and 0 until init reads the package info, and stay that way if the lookup
     * fails.
     */
    private var versionName = "?"
    private var versionCode: Long = 0
    private val device = Build.MODEL ?: "?"
    private val androidVersion = Build.VERSION.RELEASE ?: "?"

    fun init(context: Context) {
        appContext = context.applicationContext
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = pi.versionName ?: "?"
            // longVersionCode exists from API 28 (P). Older releases only have the deprecated int
            // field.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Exception) {}
    }

    /** @param fatal true for uncaught crashes, false for caught/handled errors. */
    fun log(e: Throwable, tag: String, fatal: Boolean = false) {
        // Crashlytics first and in its own guard — if it throws, the DB write
        // below still happens.
        if (!fatal) {
            // Fatal errors skip Crashlytics here and only go to the database.
            try { FirebaseCrashlytics.getInstance().recordException(e) } catch (_: Exception) {}
        }
        write(
            severity = if (fatal) "fatal" else "non-fatal",
            errorClass = e.javaClass.name,
            message = e.message ?: "",
            stackTrace = e.stackTraceToString(),
            tag = tag
        )
    }

    /** @param occurredAt epoch millis the error actually happened — stamp it up
     *  front because the write may be queued and sent much later. Defaults to now. */
    fun write(
        severity: String,
        errorClass: String,
        message: String,
        stackTrace: String,
        tag: String,
        occurredAt: Long = System.currentTimeMillis()
    ) {
        try {
            val entry = JSONObject().apply {
                put("app", APP_ID)
                put("severity", severity)          // "fatal" | "non-fatal"
                put("errorClass", errorClass)
                // Cap the long fields hard.
                put("message", message.take(1900))
                // For example, a 5000-character message is stored as its first 1900 characters.
                put("stackTrace", stackTrace.take(19000))
                put("tag", tag)
                put("versionName", versionName)
                put("versionCode", versionCode)
                put("device", device)
                put("androidVersion", androidVersion)
                put("timestamp", occurredAt)
            }
            send(entry)
        } catch (_: Exception) {
            // Never let logging throw.
        }
    }

    /**
     * Replays queued entries once a signed-in user is available.
     */
    fun flushPending() {
        try {
            // Returns before touching the queue, so nothing is cleared while there is still no
            // uid.
            if (currentUid().isEmpty()) return // still have nowhere to send it
            val prefs = queuePrefs() ?: return
            // The read and the remove share enqueue's lock, so an entry queued concurrently is not
            // wiped between them. Entries whose replay fails are queued again by send.
            val raw = synchronized(this) {
                prefs.getString(KEY_QUEUE, null)?.also { prefs.edit().remove(KEY_QUEUE).apply() }
            } ?: return
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped.
                val entry = arr.optJSONObject(i) ?: continue
                send(entry)
            }
        } catch (_: Exception) {}
    }

    private fun send(entry: JSONObject) {
        val uid = currentUid()
        // No signed-in user yet → don't attempt the write. Queue it.
        if (uid.isEmpty()) { enqueue(entry); return }
        try {
            // The uid is stamped at send time. A queued entry therefore carries the user signed in
            // at replay, and a re-send overwrites any earlier uid.
            entry.put("uid", uid)
            val dbRef = FirebaseDatabase.getInstance(DB_URL).reference.child("errorLogs")
            // This does not wait for the write. A later failure puts the entry back in the queue.
            dbRef.push().setValue(toData(entry)).addOnFailureListener { enqueue(entry) }
        } catch (ex: Exception) {
            enqueue(entry)
        }
    }

    private fun enqueue(entry: JSONObject) {
        try {
            val prefs = queuePrefs() ?: return
            synchronized(this) {
                // If the stored queue cannot be parsed, it is replaced by an empty one and its
                // entries are lost.
                val arr = try { JSONArray(prefs.getString(KEY_QUEUE, "[]")) } catch (_: Exception) { JSONArray() }
                // Drop the oldest entries past the cap rather than growing without
                // bound across a long offline period.
                val capped = JSONArray()
                // Keeps the newest MAX_QUEUED - 1 entries, then adds the new one. With 25 stored,
                // start = 6, indices 6..24 (19) are kept and the total becomes 20.
                val start = maxOf(0, arr.length() - (MAX_QUEUED - 1))
                for (i in start until arr.length()) capped.put(arr.get(i))
                capped.put(entry)
                prefs.edit().putString(KEY_QUEUE, capped.toString()).apply()
            }
        } catch (_: Exception) {}
    }

    /**
     * Entries are converted to a plain map of strings and longs for setValue. "resolved" is always
     * written as false.
     */
    private fun toData(entry: JSONObject): Map<String, Any> = mapOf(
        "app" to entry.optString("app", APP_ID),
        "severity" to entry.optString("severity"),
        "errorClass" to entry.optString("errorClass"),
        "message" to entry.optString("message"),
        "stackTrace" to entry.optString("stackTrace"),
        "tag" to entry.optString("tag"),
        "versionName" to entry.optString("versionName"),
        "versionCode" to entry.optLong("versionCode"),
        "device" to entry.optString("device"),
        "androidVersion" to entry.optString("androidVersion"),
        "uid" to entry.optString("uid"),
        "timestamp" to entry.optLong("timestamp"),
        "resolved" to false
    )

    /** Empty string when there is no authenticated Firebase user yet. */
    private fun currentUid(): String = try {
        // Any exception counts as signed out, so entries get queued instead of sent.
        FirebaseAuth.getInstance().currentUser?.uid ?: ""
    } catch (_: Exception) { "" }

    private fun queuePrefs(): SharedPreferences? =
        appContext?.getSharedPreferences(QUEUE_PREFS, Context.MODE_PRIVATE)

    fun androidVersion(): String = androidVersion

    fun appId(): String = APP_ID

    fun device(): String = device

    fun versionCode(): Long = versionCode

    fun versionName(): String = versionName
}
