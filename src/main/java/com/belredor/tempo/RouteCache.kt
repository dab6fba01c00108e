package com.belredor.tempo

import android.content.Context

/** Keeps the two encoded station-to-station routes, so later launches draw them without a fetch. */
object RouteCache {
    private const val PREFS = "tempo_route_cache"
    private const val KEY_A = "route_a"
    private const val KEY_B = "route_b"

    /** Both routes, or null until a complete set has been stored. */
    fun get(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val a = prefs.getString(KEY_A, null) ?: return null
        val b = prefs.getString(KEY_B, null) ?: return null
        return a to b
    }

    fun put(context: Context, a: String, b: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_A, a).putString(KEY_B, b).apply()
    }
}
