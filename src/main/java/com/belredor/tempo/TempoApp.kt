package com.belredor.tempo

import android.app.Application
import com.google.firebase.FirebaseApp

/** App start-up: error logging and crash capture, Firebase, remote config and the build check. */
class TempoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ErrorLogger.init(this)
        // A crash is logged as fatal first, then handed to the handler that was there before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            ErrorLogger.log(e, "uncaught", fatal = true)
            previous?.uncaughtException(thread, e)
        }
        // From the google-services strings, as Firebase's own start-up provider would.
        FirebaseApp.initializeApp(this)
        AppConfig.start()
        EnvironmentGuard.check(this)
        ErrorLogger.flushPending()
    }
}
