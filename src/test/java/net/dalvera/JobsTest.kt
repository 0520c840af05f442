/*
 * Robolectric tests of the whole player against TestServer: registration, pairing, section layout
 * and element rotation, media caching, socket pings and orientation, the drawer menu, start at
 * boot, offline start and reconnection, and exiting and reopening. Each test starts
 * RevolutionActivity through the AppTest helpers, sends messages on the screen's socket, and
 * checks views, saved preferences, the media folder and recorded requests.
 */
package net.dalvera

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import java.io.File
import net.dalvera.persistence.AppPreferences
import net.dalvera.ui.activities.RevolutionActivity
import net.dalvera.ui.custom.SectionView
import net.dalvera.utils.getBootState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {

    /**
     * Generic lookup, so each call site picks the view type it expects.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private val nav get() = view<NavigationView>(R.id.navViewRevolution)
    /** Robolectric draws no frames by itself: the drawer slides only as its window is drawn. */
    private fun slide() = repeat(2) {
        // Two rounds of 700 ms plus a full draw give the drawer animation time to finish.
        advance(700)
        activity.window.decorView.run { draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888))) }
    }

    /**
     * Views inside the cache menu item's action layout.
     */
    private fun cacheView(id: Int): TextView = nav.menu.findItem(R.id.cacheItem).actionView!!.findViewById(id)

    @Test
    fun startsAndRegisters() {
        // Sets a fixed zone so the sent time_zone can be checked, here as "-03".
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Sao_Paulo"))
        registered()
        val body = Gson().fromJson(TestServer.requests.first { it.path == "/api/screens/init" }.body.readUtf8(), Map::class.java)
        assertEquals("serial-1", body["serial_number"])
        assertEquals("Android", body["os"])
        assertEquals("-03", body["time_zone"])
        // The display is sent as 320 by 470; the section sizes checked below are measured against
        // it.
        assertEquals(listOf("320", "470"), listOf(body["width"], body["height"]))
        assertEquals("C0DE", AppPreferences.code)
        assertEquals(TestServer.server.url("/images").toString(), AppPreferences.imagePath)
        // The saved socket link is built from websocket_ip and websocket_port in the registration
        // reply.
        assertEquals("ws://${TestServer.server.hostName}:${TestServer.server.port}/", AppPreferences.getSocketLink())
        // The first thing on the socket is the code alone.
        assertEquals("""{"code":"C0DE"}""", TestServer.received.first())
    }

    @Test
    fun unpairedScreenShowsItsCode() {
        registered()
        // screen_connected false: the screen is not paired, so it shows its code.
        TestServer.sockets.last().send(screenData(listOf(), listOf(), connected = false))
        waitFor { view<View>(R.id.viewInitScreen).visibility == View.VISIBLE }
        assertEquals("C0DE", view<TextView>(R.id.txtInitScreenCode).text.toString())
    }

    @Test
    fun playsSectionsAndRotatesElements() {
        registered()
        // Section 1 shows a.png for 2 s, then a web page; section 2 plays a video.
        send(screenData(listOf(section(1, 0, 50), section(2, 50, 50)),
            listOf(element(1, "a.png", time = 2), element(1, "https://page.example/", "web"), element(2, "clip", "video"))))
        val sections = view<SectionView>(R.id.sectionView)
        waitFor { sections.childCount == 2 }
        val second = sections.getChildAt(1)
        // Section 2 has left 50 and width 50 on a 320 by 470 screen: 50% of 320 gives 160 for both
        // width and left margin, and height 100 gives the full 470.
        assertEquals(listOf(160, 470, 160), listOf(second.layoutParams.width, second.layoutParams.height, (second.layoutParams as android.view.ViewGroup.MarginLayoutParams).leftMargin))
        val image = sections.getChildAt(0).findViewById<ImageView>(R.id.imgSection)
        waitFor { image.drawable != null }
        val player = second.findViewById<PlayerView>(R.id.pvSectionPlayer).player as SimpleExoPlayer
        // A video link resolves to the video base plus "_fhd.mp4".
        assertEquals(TestServer.server.url("/videos/clip_fhd.mp4").toString(), player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // Videos play muted.
        assertEquals(0f, player.volume)
        // After the image's 2 s, section 1 has moved on to the web element.
        advance(2000)
        assertEquals("https://page.example/", shadowOf(sections.getChildAt(0).findViewById<WebView>(R.id.webViewSection)).lastLoadedUrl)
        // The menu header shows the screen name from the payload.
        assertEquals("Lobby", nav.getHeaderView(0).findViewById<TextView>(R.id.txtMenuHeaderSubTitle).text.toString())
        // The payload is saved with all three elements.
        assertEquals(3, AppPreferences.revolutionApiData()!!.value.elements.size)

        send(screenData(listOf(section(1, 0, 100)), listOf(element(1, "a.png"))))
        waitFor { sections.childCount == 1 }
        // No elements at all: the instructions image shows.
        send(screenData(listOf(section(1, 0, 100)), listOf()))
        assertEquals(View.VISIBLE, view<View>(R.id.imgInitScreenInstructions).visibility)
    }

    @Test
    fun cachesMediaAndDeletesWhatIsNoLongerNamed() {
        registered()
        val usedBefore = cacheView(R.id.txtMenuItemCacheUsed).text.toString()
        send(screenData(listOf(section(1, 0, 100)), listOf(element(1, "cached.png", time = 1))))
        // Streamed once for the screen and once by the download.
        waitFor { File(media, "cached.png").exists() && cacheView(R.id.txtMenuItemCacheUsed).text.toString() != usedBefore && TestServer.count("/images/cached.png") == 2 }
        // Another second of looper time and about 0.5 s of real time; with the file cached, no
        // third request follows.
        advance(1000)
        repeat(25) { advance(10); Thread.sleep(20) }
        assertEquals(2, TestServer.count("/images/cached.png"))

        // A payload that no longer names cached.png removes it from the media folder.
        send(screenData(listOf(section(1, 0, 100)), listOf(element(1, "b.png"))))
        assertFalse(File(media, "cached.png").exists())
    }

    @Test
    fun answersPingAndOrientationChange() {
        registered()
        // send waits for a pong; the reply and the saved rotation must be in place by then.
        send("""{"type":"orientation_change","orientation":"p90"}""")
        assertTrue(TestServer.received.contains("""{"code":"C0DE","type":"pong"}"""))
        assertTrue(TestServer.received.contains("""{"code":"C0DE","type":"screen_orientation_change","orientation":"p90"}"""))
        assertEquals(90f, AppPreferences.screenRotation)
        assertTrue(nav.menu.findItem(R.id.portrait).isChecked)
        // The rotation on mainView is checked once 300 ms more have passed.
        advance(300)
        assertEquals(90f, view<View>(R.id.mainView).rotation)
    }

    @Test
    fun drawerMenu() {
        registered()
        val drawer = view<DrawerLayout>(R.id.drawerRevolution)
        // The menu key toggles the drawer: open, closed, then open again.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        slide()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        slide()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        slide()
        // Back with the drawer open closes it and leaves the activity running.
        activity.onBackPressed()
        slide()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertFalse(activity.isFinishing)
        assertEquals("Build 1.3.0", view<TextView>(R.id.txtRevolutionBuildTitle).text.toString())
        // The cache item shows free space as "Available storage: ".
        assertTrue(cacheView(R.id.txtMenuItemCacheAvailable).text.startsWith("Available storage: "))

        // The reverse-landscape item saves a rotation of 180.
        nav.menu.performIdentifierAction(R.id.landscapeReverse, 0)
        assertEquals(180f, AppPreferences.screenRotation)
        media.mkdirs()
        // A 2 MB file is over the 1 MB limit set next, so it is deleted when the field is
        // confirmed.
        File(media, "big.mp4").writeBytes(ByteArray(2 * 1024 * 1024))
        val field = cacheView(R.id.edMenuItemCache) as EditText
        field.setText("1")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(1, AppPreferences.memoryAvailable)
        assertFalse(File(media, "big.mp4").exists())
        File(media, "x.png").writeBytes(ByteArray(10))
        // Clear-all empties the media folder whatever the limit.
        nav.menu.performIdentifierAction(R.id.clearAllCacheItem, 0)
        assertFalse(File(media, "x.png").exists())
        val posts = TestServer.count("/api/screens/init")
        // Reload posts the registration again.
        nav.menu.performIdentifierAction(R.id.reloadItem, 0)
        waitFor { TestServer.count("/api/screens/init") > posts }
        // Exit finishes the activity.
        nav.menu.performIdentifierAction(R.id.exitItem, 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startsAtBootOnceChosen() {
        // A first start asks whether to start at boot; button1 is the dialog's positive button.
        start()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitFor { app.getBootState() }
        val switch = nav.menu.findItem(R.id.bootItem).actionView as SwitchCompat
        assertTrue(switch.isChecked)
        // Turning the switch off disables boot start at once; the menu item turns it back on and
        // checks the switch again.
        switch.isChecked = false
        assertFalse(app.getBootState())
        nav.menu.performIdentifierAction(R.id.bootItem, 0)
        assertTrue(app.getBootState() && switch.isChecked)
        // With boot start on, a boot broadcast opens RevolutionActivity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { shadowOf(app).nextStartedActivity?.component?.className == RevolutionActivity::class.java.name }
    }

    @Test
    fun offlineShowsImageOrCacheAndRegistersWhenBack() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network info, so ConnectivityReceiver reports false from the start.
        shadowOf(cm).setActiveNetworkInfo(null)
        start()
        val noInternet = view<ImageView>(R.id.imgNoInternetConnection)
        assertEquals(View.VISIBLE, noInternet.visibility)
        // The no-internet image is the landscape variant.
        assertEquals(R.drawable.img_no_internet_connection_landscape, shadowOf(noInternet.drawable).createdFromResId)
        controller.pause().stop().destroy()

        // Seeds a saved payload and its cached file so the next start can play without the
        // network.
        AppPreferences.saveImagePath(TestServer.server.url("/images").toString())
        AppPreferences.saveRevolutionApiData(Gson().fromJson(
            screenData(listOf(section(1, 0, 100)), listOf(element(1, "offline.png"))), net.dalvera.apimodels.RevolutionApi::class.java))
        media.mkdirs()
        File(media, "offline.png").writeBytes(TestServer.png)
        start()
        assertEquals(View.GONE, view<ImageView>(R.id.imgNoInternetConnection).visibility)
        val image = view<SectionView>(R.id.sectionView).let { s -> waitFor { s.childCount == 1 }; s.getChildAt(0).findViewById<ImageView>(R.id.imgSection) }
        waitFor { image.drawable != null }
        // Zero requests: the image came from the media folder.
        assertEquals(0, TestServer.count("/images/offline.png"))

        // Network back: the screen registers once and opens one socket.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { TestServer.count("/api/screens/init") == 1 && TestServer.sockets.size == 1 }
        // Coming back again opens the socket anew and closes the one before; leaving closes it too.
        val first = TestServer.sockets.single()
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        advance(10)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { TestServer.sockets.size == 1 && TestServer.sockets[0] != first }
        // Destroying the activity closes the socket, which the server's onClosing removes.
        controller.pause().stop().destroy()
        waitFor { TestServer.sockets.isEmpty() }
    }

    @Test
    fun backTwiceExitsAndLeavingReopens() {
        start()
        // The first back press only shows the back_button toast; the second finishes.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.back_button), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        start()
        // Pausing enqueues work tagged with the activity's simple name; resuming cancels it.
        controller.pause()
        val work = { WorkManager.getInstance(app).getWorkInfosByTag(RevolutionActivity::class.java.simpleName).get().single().state }
        waitFor { work() == WorkInfo.State.ENQUEUED }
        controller.resume()
        waitFor { work() == WorkInfo.State.CANCELLED }
        // Paused again and given 1000 ms, the work opens RevolutionActivity anew.
        controller.pause()
        shadowOf(app).clearNextStartedActivities()
        advance(1000)
        waitFor { shadowOf(app).nextStartedActivity?.component?.className == RevolutionActivity::class.java.name }
    }
}
