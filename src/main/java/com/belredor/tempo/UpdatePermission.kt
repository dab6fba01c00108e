package com.belredor.tempo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

/** The "install unknown apps" grant that the in-app updater needs for this package. */
object UpdatePermission {
    private const val PREFS = "tempo_update_permission"
    private const val KEY_PROMPTED = "prompted"

    fun isGranted(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens this app's "install unknown apps" page in Settings. */
    fun promptForUpdate(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            ErrorLogger.log(e, "UpdatePermission.prompt")
            Toast.makeText(activity, "Allow this app to install updates in Settings, under Apps.", Toast.LENGTH_LONG).show()
        }
    }

    /** Prompts once per install, and only while the grant is missing. */
    fun promptOnce(activity: Activity) {
        if (isGranted(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PROMPTED, false)) return
        prefs.edit().putBoolean(KEY_PROMPTED, true).apply()
        promptForUpdate(activity)
    }
}
