/*
 * Shows a problem-report dialog with two linked spinners and a free-text field, and on Send pushes
 * one record under feedback in the realtime database. The category keys fill the first spinner,
 * and choosing one swaps the second spinner's list to that category's issues. The submitted record
 * takes the user id and phone from FirebaseAuth and the app, version and device fields from
 * ErrorLogger, so until ErrorLogger.init has run the version fields stay at "?" and 0. Errors are
 * swallowed and nothing is retried or queued.
 */
package com.belredor.tempo

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * User-initiated issue reporting — writes to  /feedback/{pushId}
 *
 * Unlike ErrorLogger (which catches crashes automatically), this is for bugs
 * the user notices themselves: wrong route drawn, fare looks off, booking
 * stuck, etc.
 */
object FeedbackReporter {
    private const val DB_URL = "https://app-rtdb.example"
    /**
     * The map keeps insertion order, so spinner position i in the category list always lines up
     * with subMap[i]; the issue lists depend on that pairing.
     */
    private val CATEGORIES = linkedMapOf(
        "Map" to listOf(
            "Map not loading",
            "Map showing wrong location",
            "Route not drawing",
            "Map freezing or lagging",
            "Wrong route suggested"
        ),
        "Booking / Hire" to listOf(
            "Cannot accept a hire request",
            "Hire details showing incorrectly",
            "Fare amount looks wrong",
            "Booking cancelled unexpectedly",
            "Call button not working"
        ),
        "App Performance" to listOf(
            "App crashing",
            "App freezing or slow",
            "App not loading",
            "Screen blank or empty",
            "Buttons not responding"
        ),
        "Account / Login" to listOf(
            "Cannot log in",
            "OTP not received",
            "Phone number not accepted",
            "Wrong account shown"
        ),
        "Notifications" to listOf(
            "Not receiving hire notifications",
            "Wrong notification content",
            "Notifications arriving late"
        ),
        "Passenger Behaviour" to listOf(
            "Passenger was rude or abusive",
            "Passenger gave wrong pickup location",
            "Passenger did not show up",
            "Passenger cancelled repeatedly",
            "Passenger refused to pay agreed fare"
        ),
        "Other" to listOf(
            "Not listed above — see details below"
        )
    )

    fun show(activity: Activity) {
        val cats = CATEGORIES.keys.toList()
        val subMap = CATEGORIES.values.toList()

        val scroll = ScrollView(activity)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, so the spacing varies with screen density.
            setPadding(56, 32, 56, 24)
        }
        scroll.addView(layout)

        // Local helper that builds the grey caption placed above each input.
        fun label(text: String) = TextView(activity).apply {
            this.text = text
            textSize = 13f
            setTextColor(Color.parseColor("#888888"))
            setPadding(0, 20, 0, 4)
        }

        val catSpinner = Spinner(activity)
        val subSpinner = Spinner(activity)
        val etBody = EditText(activity).apply {
            hint = "Any additional information…"
            minLines = 2; maxLines = 5
        }

        layout.addView(label("Category  *")); layout.addView(catSpinner)
        layout.addView(label("Specific issue  *")); layout.addView(subSpinner)
        layout.addView(label("Extra details (optional)")); layout.addView(etBody)

        catSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, cats)

        fun refreshSubs(catIndex: Int) {
            subSpinner.adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item, subMap[catIndex]
            )
        }
        // Fills the issue spinner with the first category's list so it is never empty before a
        // selection event arrives.
        refreshSubs(0)

        catSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Each selection builds a new adapter, so the issue choice goes back to its first
            // item. For example, picking "Other" (position 6) leaves one option.
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = refreshSubs(pos)
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        AlertDialog.Builder(activity)
            .setTitle("Report a problem")
            .setView(scroll)
            .setPositiveButton("Send") { _, _ ->
                submit(
                    category = catSpinner.selectedItem?.toString() ?: "",
                    subcategory = subSpinner.selectedItem?.toString() ?: "",
                    details = etBody.text.toString().trim()
                )
                // The toast appears as soon as submit returns, without waiting for the database
                // write. It shows even if the write later fails or submit caught an exception.
                Toast.makeText(activity, "Thanks! Your report was sent.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun submit(category: String, subcategory: String, details: String) {
        try {
            val auth = FirebaseAuth.getInstance()
            // With no signed-in user, uid and phone are empty strings, and the report is still
            // written.
            val uid = auth.currentUser?.uid ?: ""
            val phone = auth.currentUser?.phoneNumber ?: ""

            // Only details is trimmed and capped, at 2000 characters. Every new report starts with
            // resolved set to false.
            val data = mapOf(
                "app" to ErrorLogger.appId(),
                "category" to category,
                "subcategory" to subcategory,
                "details" to details.take(2000),
                "phone" to phone,
                "versionName" to ErrorLogger.versionName(),
                "versionCode" to ErrorLogger.versionCode(),
                "device" to ErrorLogger.device(),
                "androidVersion" to ErrorLogger.androidVersion(),
                "uid" to uid,
                "timestamp" to System.currentTimeMillis(),
                "resolved" to false
            )

            // The task from setValue is not observed, so a failed write is lost. Unlike
            // ErrorLogger, there is no queue to replay it.
            FirebaseDatabase.getInstance(DB_URL).reference
                .child("feedback")
                .push()
                .setValue(data)
        } catch (_: Exception) { /* never throw from the reporter */ }
    }
}
