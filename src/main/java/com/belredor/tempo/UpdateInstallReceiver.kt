package com.belredor.tempo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Receives the PackageInstaller status of an update session (action
 * com.belredor.tempo.INSTALL_STATUS), and owns the download / install notification.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    companion object {
        private const val CHANNEL_ID = "app_update"
        private const val NOTIFICATION_ID = 4201

        fun notifyDownloading(context: Context, percent: Int, downloaded: Long) {
            val text = if (percent >= 0) "$percent%" else "%.1f MB".format(downloaded / 1_048_576.0)
            notify(context, builder(context, "Downloading update\u2026", text)
                .setProgress(100, percent.coerceAtLeast(0), percent < 0))
        }

        fun notifyInstalling(context: Context) {
            notify(context, builder(context, "Installing update\u2026", "Confirm if Android asks you to.")
                .setProgress(0, 0, true))
        }

        fun clearInstallingNotification(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }

        private fun builder(context: Context, title: String, text: String) =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_driver_hire)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)

        private fun notify(context: Context, builder: NotificationCompat.Builder) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_LOW)
            )
            try {
                nm.notify(NOTIFICATION_ID, builder.build())
            } catch (e: Exception) {
                ErrorLogger.log(e, "UpdateInstallReceiver.notify")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android asks the driver to confirm: start the confirmation it handed over.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                } ?: return
                try {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    ErrorLogger.log(e, "UpdateInstallReceiver.confirm")
                }
            }
            // On success the app is replaced; its next start confirms the update.
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                clearInstallingNotification(context)
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                ErrorLogger.log(IllegalStateException("install failed: status $status, $message"), "UpdateInstallReceiver")
            }
        }
    }
}
