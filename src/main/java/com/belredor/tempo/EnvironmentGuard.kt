package com.belredor.tempo

import android.content.Context
import android.widget.Toast
import com.google.firebase.FirebaseApp

/**
 * Logs an error and warns the user if the Firebase project the APK is
 * actually wired to does not match the project this build expects.
 */
object EnvironmentGuard {

    fun check(context: Context) {
        // If no default FirebaseApp exists, getInstance throws. The failure is logged and the
        // check stops without a toast.
        val projectId = try {
            FirebaseApp.getInstance().options.projectId
        } catch (e: Exception) {
            ErrorLogger.log(e, "EnvironmentGuard.noFirebaseApp")
            return
        }
        val dbUrl = "https://app-rtdb.example"

        // Both conditions must hold. Any other projectId is logged and the user sees a long toast.
        val flavorMatches = projectId == "YOUR_PROJECT_ID" && dbUrl.contains("app-rtdb")

        if (!flavorMatches) {
            val packageName = context.packageName
            val msg = "Environment mismatch. flavor expects project \'YOUR_PROJECT_ID\', google-services.json says \'$projectId\', DB_URL is \'$dbUrl\', applicationId is \'$packageName\'."
            ErrorLogger.log(IllegalStateException(msg), "EnvironmentGuard")
            Toast.makeText(context, "Configuration error — this build is misconfigured.", Toast.LENGTH_LONG).show()
        }
    }
}
