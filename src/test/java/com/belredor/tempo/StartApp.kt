/*
 * Acts as a runnable start command rather than a check. It follows the app's own launch chain from
 * the launcher intent, building and setting up each activity in turn, until one starts no further
 * app activity. It then prints the visible texts of the last screen, or the bracketed hint where a
 * text is blank. It also draws the decor view into a PNG. The qualifiers fix the size at 400x800
 * dp at mdpi, so the image is 400x800 pixels.
 */
package com.belredor.tempo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches the launcher activity as Android would, follows the
 * activities it starts, then prints the texts of the screen that stays and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The chain starts from the package's launch intent; each pass of the loop replaces it
        // with the next intent in the chain, or null.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start and resume, and idle then runs what
            // those steps posted.
            screen = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // The next screen is the app's own activity that this one started, if any (a system
            // permission prompt is not a screen of the app).
            intent = generateSequence { shadowOf(screen).nextStartedActivity }
                .lastOrNull { it.component?.packageName == app.packageName }
        }
        // The last activity built is the screen that stays.
        val root = screen!!.window.decorView
        println("Screen: ${screen.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // The bitmap takes the decor view's laid-out size.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start-screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    /**
     * Walks the tree depth-first and skips invisible views with their whole subtree. A TextView
     * gives its text, or its hint in brackets when the text is blank: an empty field with the hint
     * Phone gives "[Phone]".
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(
            v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.let { "[$it]" }
        )
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
