/*
 * Finer-grained Robolectric tests: each socket command's effect on the saved payload and media
 * folder, orientation codes, element file names and URLs, the cache limit and its pruning, the
 * download worker's failure cases, the cache-size field's parsing, web page scaling and
 * connectivity events. Some drive the running activity through AppTest's send; others call helpers
 * directly with no activity.
 */
package net.dalvera

import android.content.Context
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import java.io.File
import net.dalvera.apimodels.ElementApi
import net.dalvera.enums.ScreenOrientation
import net.dalvera.persistence.AppPreferences
import net.dalvera.receiver.ConnectivityReceiver
import net.dalvera.utils.DownloadHelper
import net.dalvera.utils.FileAndMemoryHelper
import net.dalvera.utils.SectionHelper
import net.dalvera.workers.DownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    /**
     * Fakes cached files of 10 bytes each, creating the folder first.
     */
    private fun cached(vararg names: String) = names.forEach { media.mkdirs(); File(media, it).writeBytes(ByteArray(10)) }
    /**
     * Links of the saved elements in order, or null when no payload is saved.
     */
    private fun saved() = AppPreferences.revolutionApiData()?.value?.elements?.map { it.link }

    @Test
    fun socketCommands() {
        registered()
        cached("s1.png", "s2.png")
        send(screenData(listOf(section(1, 0, 50), section(2, 50, 50)), listOf(element(1, "s1.png"), element(2, "s2.png"))))
        // screen_no_active and an unknown type leave the saved payload as it was.
        send("""{"type":"screen_no_active"}""")
        send("""{"type":"no_such_type"}""")
        assertEquals(listOf("s1.png", "s2.png"), saved())

        // section_ended removes that section's elements from the payload and deletes their files.
        send("""{"type":"section_ended","section_id":1}""")
        assertEquals(listOf("s2.png"), saved())
        assertEquals(listOf("s2.png"), media.list()!!.toList())

        cached("n1.png")
        // new_schedule_elements appends to the saved elements; an empty list changes nothing.
        send(screenData(listOf(), listOf(element(1, "n1.png")), type = "new_schedule_elements"))
        assertEquals(listOf("s2.png", "n1.png"), saved())
        send(screenData(listOf(), listOf(), type = "new_schedule_elements"))
        assertEquals(listOf("s2.png", "n1.png"), saved())

        val posts = TestServer.count("/api/screens/init")
        // change_playing drops the payload at once and registers again.
        send("""{"type":"change_playing"}""")
        assertEquals(null, saved())
        waitFor { TestServer.count("/api/screens/init") == posts + 1 }

        cached("s2.png")
        // screen_force_restart empties the media folder and registers again.
        send("""{"type":"screen_force_restart"}""")
        assertEquals(listOf<String>(), media.list()!!.toList())
        waitFor { TestServer.count("/api/screens/init") == posts + 2 }

        cached("s2.png")
        send(screenData(listOf(section(1, 0, 100)), listOf(element(1, "s2.png"))))
        // delete_screen returns to the code screen and clears both media and payload.
        send("""{"type":"delete_screen"}""")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewInitScreen).visibility)
        assertEquals("C0DE", activity.findViewById<TextView>(R.id.txtInitScreenCode).text.toString())
        assertEquals(listOf<String>(), media.list()!!.toList())
        assertEquals(null, saved())
    }

    @Test
    fun screenOrientationCodes() {
        // p90 gives 90 and l180 gives 180, and an unknown code falls back to LANDSCAPE.
        assertEquals(90f, ScreenOrientation.from("p90").getOrientation())
        assertEquals(180f, ScreenOrientation.from("l180").getOrientation())
        assertEquals(ScreenOrientation.LANDSCAPE, ScreenOrientation.from("x"))
        // Back to a code, 270 gives p270, while 45, not a listed angle, gives l0.
        assertEquals("p270", ScreenOrientation.to(270f))
        assertEquals("l0", ScreenOrientation.to(45f))
    }

    @Test
    fun elementFileNamesAndUrls() {
        AppPreferences.saveImagePath("http://media/img")
        AppPreferences.saveVideoPath("http://media/vid")
        // The element link is "abc"; only the type differs.
        val element = { type: String -> ElementApi(1, 1, "n", "abc", type, 5, "1", 1) }
        // Images keep the link as file name under the image base, videos add _fhd.mp4 under the
        // video base, and web elements get an empty URL.
        assertEquals(listOf("abc", "http://media/img/abc"), element("image").let { listOf(it.fileName(), it.url()) })
        assertEquals(listOf("abc_fhd.mp4", "http://media/vid/abc_fhd.mp4"), element("video").let { listOf(it.fileName(), it.url()) })
        assertEquals(listOf("abc", ""), element("web").let { listOf(it.fileName(), it.url()) })
    }

    @Test
    fun cacheLimit() {
        val mb = 1024.0 * 1024.0
        // A 1 MB limit admits a file of exactly 1048576 bytes and refuses one byte more.
        AppPreferences.memoryAvailable = 1
        assertTrue(FileAndMemoryHelper.allowToSaveFile(mb))
        assertFalse(FileAndMemoryHelper.allowToSaveFile(mb + 1))

        media.mkdirs()
        // Two 0.75 MB files make 1.5 MB; setting a 1 MB limit removes one, leaving 0.75 MB.
        listOf("a", "b").forEach { File(media, it).writeBytes(ByteArray((0.75 * mb).toInt())) }
        FileAndMemoryHelper.sizeOfMemoryToUse = 1
        assertEquals(1, media.list()!!.size)

        cached("keep.png", "old.png")
        // Only files named by the given elements survive.
        FileAndMemoryHelper.deleteUnCommonFiles(listOf(ElementApi(1, 1, "n", "keep.png", "image", 5, "1", 1)))
        assertEquals(listOf("keep.png"), media.list()!!.toList())
    }

    @Test
    fun downloadWorker() {
        val workManager = WorkManager.getInstance(app)
        val url = TestServer.server.url("/images/worker.png").toString()
        // A name climbing out of the media folder, a cut transfer and a normal one.
        DownloadHelper.downloadUrl(workManager, url, "../outside.png")
        DownloadHelper.downloadUrl(workManager, TestServer.server.url("/images/cut.png").toString(), "cut.png")
        DownloadHelper.downloadUrl(workManager, url, "worker.png")
        // Only a whole file counts as done: a refused or cut download fails and leaves no file.
        val states = { workManager.getWorkInfosByTag(DownloadHelper.TAG).get().map { it.state }.sorted() }
        // WorkInfo.State sorts by declaration order, SUCCEEDED before FAILED, so the sorted list
        // is one success then the failures.
        waitFor { states() == listOf(WorkInfo.State.SUCCEEDED) + List(2) { WorkInfo.State.FAILED } }
        assertEquals(TestServer.png.size.toLong(), File(media, "worker.png").length())
        assertFalse(File(app.filesDir, "outside.png").exists())
        assertFalse(File(media, "cut.png").exists())

        // A 0 MB limit makes any new download fail.
        AppPreferences.memoryAvailable = 0
        DownloadHelper.downloadUrl(workManager, url, "b.png")
        waitFor { states() == listOf(WorkInfo.State.SUCCEEDED) + List(3) { WorkInfo.State.FAILED } }
        assertFalse(File(media, "b.png").exists())

        // A worker with no input data fails too.
        val bare = OneTimeWorkRequest.Builder(DownloadWorker::class.java).build()
        workManager.enqueue(bare)
        waitFor { workManager.getWorkInfoById(bare.id).get().state == WorkInfo.State.FAILED }
    }

    @Test
    fun maxCacheField() {
        start()
        val field = activity.findViewById<NavigationView>(R.id.navViewRevolution).menu.findItem(R.id.cacheItem)
            .actionView!!.findViewById<EditText>(R.id.edMenuItemCache)
        field.setText("3")
        // Enter confirms the field just as IME done does.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(3, AppPreferences.memoryAvailable)
        cached("a.png")
        // An empty field saves 0, which also empties the cache.
        field.setText("")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(0, AppPreferences.memoryAvailable)
        assertEquals(listOf<String>(), media.list()!!.toList())
        // A number too large for Int saves Int.MAX_VALUE.
        field.setText("99999999999")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(Int.MAX_VALUE, AppPreferences.memoryAvailable)
    }

    @Test
    fun webPageScaling() {
        val web = WebView(app)
        // processHeight posts the resize to the UI thread, so the view is in a window, as in the player.
        org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(web, android.view.ViewGroup.LayoutParams(1080, 600))
        // In the 1080-wide view, 720 gives 1080 / 720 = 1.5 and 1350 gives 1080 / 1350 = 0.8; with
        // 0 as the second argument the scale stays 1.
        SectionHelper.WebViewResize(web, 1).processHeight(720f)
        // Looper time for the posted resize to run.
        advance(100)
        assertEquals(1.5f, web.scaleX)
        SectionHelper.WebViewResize(web, 1).processHeight(1350f)
        advance(100)
        assertEquals(0.8f, web.scaleY)
        SectionHelper.WebViewResize(web, 0).processHeight(2160f)
        advance(100)
        assertEquals(1f, web.scaleX)
    }

    @Test
    fun connectivityChanges() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val states = mutableListOf<Boolean>()
        // observeForever makes it active, so the first value is the current state, true here.
        ConnectivityReceiver(cm).observeForever { states += it }
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        advance(10)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        advance(10)
        // Loss and return add false then true.
        assertEquals(listOf(true, false, true), states)
    }
}
