/*
 * describe reads the visibility of the code, instructions and no-internet views, then each
 * section's web, player or image view, using alpha to pick the live element. run loops until the
 * deadline and compares each description with the last one printed, so steady screens add no
 * output.
 */
package net.dalvera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.time.Duration
import net.dalvera.ui.activities.RevolutionActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the player the way the system would, with Robolectric as its host, and runs it for
 * -Dseconds (60). It prints what the screen shows whenever that changes and draws the window to
 * target/screen.png at the end. Not part of the test run: stubs/start.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Serial from -Dserial, or screen-1.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("serial", "screen-1"))
        // Frames come only as the clock moves, as in AppTest.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(RevolutionActivity::class.java).setup().get()
        // Deadline in wall-clock time: -Dseconds 60 ends 60000 ms after start.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        var shown = ""
        while (System.currentTimeMillis() < end) {
            // 50 ms of looper time then 50 ms of real time, so network and worker threads also
            // make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val now = describe(activity)
            // Prints only on change, then remembers the new description.
            if (now != shown) println("screen: $now".also { shown = now })
        }
        activity.window.decorView.run {
            // Full-window bitmap; the NATIVE graphics mode makes the draw produce real pixels.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            // Written relative to the working directory; the target folder must already exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("window drawn to target/screen.png")
    }

    private fun describe(activity: RevolutionActivity): String {
        // Only VISIBLE counts; INVISIBLE and GONE views are left out.
        fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val parts = mutableListOf<String>()
        if (shows(R.id.viewInitScreen)) parts += "code ${activity.findViewById<TextView>(R.id.txtInitScreenCode).text}"
        if (shows(R.id.imgInitScreenInstructions)) parts += "instructions image"
        if (shows(R.id.imgNoInternetConnection)) parts += "no-internet image"
        val sections = activity.findViewById<ViewGroup>(R.id.sectionView)
        // One part per section child, in child order.
        for (i in 0 until sections.childCount) {
            val section = sections.getChildAt(i)
            val image = section.findViewById<ImageView>(R.id.imgSection)
            val player = section.findViewById<PlayerView>(R.id.pvSectionPlayer)
            val web = section.findViewById<WebView>(R.id.webViewSection)
            // The element playing is the one whose view is fading in or shown.
            val element = when {
                // Web wins over video when both are above half opacity; otherwise the image is
                // reported.
                web.alpha > 0.5f -> "web ${shadowOf(web).lastLoadedUrl}"
                player.alpha > 0.5f -> "video ${player.player?.currentMediaItem?.playbackProperties?.uri}"
                else -> "image ${glideModel(image)}"
            }
            // The section's tag and laid-out pixel size, for example 160x470 for a half-width
            // section on a 320 by 470 screen.
            parts += "section ${section.tag} ${section.width}x${section.height}: $element"
        }
        // The header subtitle is added only when non-empty.
        val subtitle = activity.findViewById<TextView>(R.id.txtMenuHeaderSubTitle)?.text
        if (!subtitle.isNullOrEmpty()) parts += "subtitle $subtitle"
        // Parts joined with "; ", or "blank" when nothing is shown.
        return parts.joinToString("; ").ifEmpty { "blank" }
    }

    /** What Glide was last asked to load into the view. */
    private fun glideModel(view: ImageView): Any? = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)?.let { request ->
        request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }
}
