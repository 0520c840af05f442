/*
 * Shared Robolectric harness: TestServer is one MockWebServer that answers the registration POST,
 * serves media, upgrades socket requests and records every request and socket message, and AppTest
 * starts RevolutionActivity against it. Tests mix virtual and real time: the main looper moves
 * only when told, while OkHttp and WorkManager threads need wall-clock waits, which waitFor
 * interleaves. Each test clears the recorded lists first and resets the WorkManager and EventBus
 * singletons after, so the next start behaves as a fresh process.
 */
package net.dalvera

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import net.dalvera.ui.activities.RevolutionActivity
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The signage server for the tests: registers screens, serves media, and keeps the screens' sockets. */
object TestServer {
    /**
     * Every request the dispatcher saw, in arrival order; copy-on-write lists because server
     * threads write while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val received = CopyOnWriteArrayList<String>()
    val sockets = CopyOnWriteArrayList<WebSocket>()
    /** A noisy picture, large enough to show in the used storage (about 0.2 MB). */
    val png: ByteArray = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB).let { image ->
        val random = java.util.Random(1)
        // A fixed seed gives the same pixels each run, and random noise keeps PNG compression from
        // shrinking the file.
        for (x in 0 until 256) for (y in 0 until 256) image.setRGB(x, y, random.nextInt())
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received += text }
        // A socket the screen closes leaves the list, and the close is echoed so the close
        // handshake completes.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(code, null) }
    }
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return when {
                    // Checked before the paths, so a socket request to any path is upgraded.
                    request.getHeader("Upgrade") == "websocket" -> MockResponse().withWebSocketUpgrade(listener)
                    // The registration reply points the socket at this server's host and port, and
                    // the image and video bases at /images and /videos.
                    request.path == "/api/screens/init" -> MockResponse().setBody(
                        """{"success":true,"code":"C0DE","websocket_ip":"$hostName","websocket_port":"$port",""" +
                            """"library_image_path":"${url("/images")}","library_video_path":"${url("/videos")}"}""")
                    // Drops the connection mid-body: a truncated download for the worker test.
                    request.path == "/images/cut.png" -> MockResponse().setBody(Buffer().write(png)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                    request.path.startsWith("/images/") -> MockResponse().setBody(Buffer().write(png))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
        // Exposes the server root as dalvera.baseUrl; setUpDevice touches TestServer before any
        // start, so the property is set before the app is built.
        System.setProperty("dalvera.baseUrl", url("/").toString())
    }

    fun count(path: String) = requests.count { it.path == path }
}

abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<RevolutionActivity>
    val activity: RevolutionActivity get() = controller.get()
    val media get() = java.io.File(app.filesDir, "media")

    @Before
    fun setUpDevice() {
        // The device serial the registration test expects in serial_number.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "serial-1")
        // Frames come only as the clock moves: the loading spinners that images start run forever.
        ShadowChoreographer.setPaused(true)
        // In the first test this is also the first touch of TestServer, which starts the server.
        listOf(TestServer.requests, TestServer.received, TestServer.sockets).forEach { it.clear() }
    }

    /** The app's start initializes WorkManager and EventBus once a process; each test is a new start. */
    @After
    fun resetProcess() {
        // Cancels leftover work so a later test sees only its own jobs, then clears
        // WorkManagerImpl's static instances, and next EventBus's default one, by reflection so
        // the next start initializes them again.
        WorkManager.getInstance(app).cancelAllWork()
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun start(): RevolutionActivity {
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(RevolutionActivity::class.java).setup()
        return activity
    }

    fun registered(): RevolutionActivity {
        start()
        // The first socket message arrives only after registering and connecting, so it marks a
        // registered screen.
        waitFor { TestServer.received.isNotEmpty() }
        return activity
    }

    /**
     * Up to 500 rounds of 10 ms looper time plus 20 ms real sleep, so it fails after about 5 s of
     * virtual and 10 s of real time.
     */
    fun waitFor(what: () -> Boolean) {
        repeat(500) {
            advance(10)
            if (what()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Sends a message to the screen, then a ping, and waits for the pong: the message is handled by then. */
    fun send(json: String) {
        val pongs = TestServer.received.count { it.contains("pong") }
        // The last socket is the most recently opened one, the screen's current connection.
        TestServer.sockets.last().send(json)
        TestServer.sockets.last().send("""{"type":"ping"}""")
        waitFor { TestServer.received.count { it.contains("pong") } > pongs }
    }

    /**
     * The defaults make a 5-second image element in playlist 1; the link doubles as its name.
     */
    fun element(section: Int, link: String, type: String = "image", time: Int = 5, fill: Int = 1) =
        """{"section_id":$section,"playlist_id":1,"name":"$link","link":"$link","type":"$type","time":$time,"order":"1","fill":$fill}"""

    /**
     * left and width are percentages of the screen width; every section takes the full height of
     * 100.
     */
    fun section(id: Int, left: Int, width: Int) =
        """{"id":$id,"layout_id":1,"left":$left,"top":0,"width":$width,"height":100,"method_id":"1","method_type":"playlist"}"""

    /**
     * Wraps sections and elements in a screen_data message, or another type, with orientation l0;
     * connected false gives an unpaired screen.
     */
    fun screenData(sections: List<String>, elements: List<String>, connected: Boolean = true, type: String = "screen_data") =
        """{"type":"$type","status":true,"section_id":1,"value":{"name":"Lobby","orientation":"l0","screen_connected":$connected,""" +
            """"sections":[${sections.joinToString(",")}],"elements":[${elements.joinToString(",")}]}}"""
}
