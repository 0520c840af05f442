/*
 * Runs a full-screen display that gets its content from an HTTP API and a WebSocket, and falls
 * back to cached data when offline. initViewsAndData builds the drawer menu, restores the saved
 * rotation and sets a connectivity observer. When the device is online, that observer loads the
 * screen through ApiRequest and opens the socket. When it is offline, it replays the RevolutionApi
 * data saved in AppPreferences. socketApiData parses each JSON socket message and, by its type,
 * answers pings, rotates the view, or replaces or trims the shown sections while deleting their
 * cached files. The webSocket field, AppPreferences and MainView are the state these paths share.
 */
package net.dalvera.ui.activities

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import net.dalvera.BuildConfig
import net.dalvera.R
import net.dalvera.api.ApiRequest
import net.dalvera.apimodels.RevolutionApi
import net.dalvera.enums.EventsType
import net.dalvera.enums.ScreenOrientation
import net.dalvera.enums.SocketDataType
import net.dalvera.models.LocalOrientation
import net.dalvera.models.Pong
import net.dalvera.models.SocketMessage
import net.dalvera.persistence.AppPreferences
import net.dalvera.ui.custom.MainView
import net.dalvera.utils.DISABLE_BOOT
import net.dalvera.utils.ENABLE_BOOT
import net.dalvera.utils.FileAndMemoryHelper
import net.dalvera.utils.MenuItemHelper
import net.dalvera.utils.getBootState
import net.dalvera.utils.setBootState
import net.dalvera.utils.showBootAlert
import net.dalvera.workers.ScheduleWorker
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RevolutionActivity : BaseActivity() {

    companion object {
        /**
         * Also tags the ScheduleWorker requests, so onResume cancels exactly the work that onPause
         * enqueued.
         */
        private val TAG: String = RevolutionActivity::class.java.simpleName
    }

    private val workManager: WorkManager = WorkManager.getInstance(this)
    /**
     * Assigned only in the observer's online branch, so startSocket must not run before
     * connectivity has first been reported as online.
     */
    private lateinit var okHttpClient: OkHttpClient
    /**
     * Null until the first startSocket; every send uses ?., so messages are dropped while no
     * socket exists.
     */
    private var webSocket: WebSocket? = null
    private lateinit var subTitle: TextView
    /**
     * Created once and handed to every socket that startSocket opens.
     */
    private val socketListener = RevolutionSocketListener(this)
    private val drawerRevolution by lazy { findViewById<DrawerLayout>(R.id.drawerRevolution) }
    private val navViewRevolution by lazy { findViewById<NavigationView>(R.id.navViewRevolution) }
    private val mainView by lazy { findViewById<MainView>(R.id.mainView) }
    private val progressBarInit by lazy { findViewById<ProgressBar>(R.id.progressBarInit) }
    private val txtRevolutionBuildTitle by lazy { findViewById<TextView>(R.id.txtRevolutionBuildTitle) }

    /**
     * True for two seconds after a back press outside the drawer; a second press inside that
     * window exits.
     */
    private var allowToExitApp = false
    /**
     * Set by a deliberate exit (second back press or the Exit menu item) so onPause skips
     * scheduling the worker; onResume clears it.
     */
    private var forceExitApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revolution)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        initViewsAndData()
    }

    override fun onPause() {
        super.onPause()
        mainView.stop()
        // A pause that is not a deliberate exit queues ScheduleWorker to start one second later.
        if (!forceExitApp) {
            val request = OneTimeWorkRequest.Builder(ScheduleWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            workManager.enqueue(request)
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared here so that a later ordinary pause schedules the worker again.
        forceExitApp = false
        mainView.retry()
        workManager.cancelAllWorkByTag(TAG)
    }

    public override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so onMessageEvent only fires while the
        // activity is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, null)
    }

    override fun onBackPressed() {
        if (drawerRevolution.isDrawerOpen(Gravity.START)) {
            drawerRevolution.closeDrawer(Gravity.START)
        } else {
            // Example: a press at 0 s shows the toast, a press at 1.5 s exits, and a press at 2.5
            // s only shows the toast again.
            if (allowToExitApp) {
                forceExitApp = true
                super.onBackPressed()
            }

            allowToExitApp = true
            Toast.makeText(this, resources.getString(R.string.back_button), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ allowToExitApp = false }, 2000)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
       // Acting only on ACTION_UP makes one Menu key press toggle the drawer once; the event still
       // goes on to super.
       if (event != null && (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_MENU)) {
           if (drawerRevolution.isDrawerOpen(Gravity.START)) {
                drawerRevolution.closeDrawer(Gravity.START)
           } else {
               drawerRevolution.openDrawer(Gravity.START)
           }
       }

        return super.dispatchKeyEvent(event)
    }

    //<editor-fold desc="Menu">
    private fun menuItem(item: String) {
        // The item is a title string, matched below against the resource strings.
        MenuItemHelper.changeStateOfOrientationItem(navViewRevolution, item)
        drawerRevolution.closeDrawer(Gravity.START)
        when {
            item == resources.getString(R.string.menu_landscape) -> {
                // Menu angles are landscape 0, reverse landscape 180, portrait 90 and reverse
                // portrait 270, passed as Float so changeOrientation uses them as they are.
                changeOrientation(0f)
            }
            item == resources.getString(R.string.menu_landscape_reverse) -> {
                changeOrientation(180f)
            }
            item == resources.getString(R.string.menu_portrait) -> {
                changeOrientation(90f)
            }
            item == resources.getString(R.string.menu_portrait_reverse) -> {
                changeOrientation(270f)
            }
            item == resources.getString(R.string.menu_reload) -> {
                mainView.removeAllSubViews()
                initApiScreen()
            }
            item == resources.getString(R.string.menu_exit) -> {
                forceExitApp = true
                finish()
            }
            item == resources.getString(R.string.menu_other_start_at_boot) -> {
                // The new state is the inverse of the stored one.
                val isChecked = !getBootState()
                MenuItemHelper.changeBootState(navViewRevolution, isChecked)
                bootState(isChecked)
            }
        }
    }

    private fun bootState(isChecked: Boolean) {
        when {
            isChecked -> setBootState(ENABLE_BOOT)
            else -> setBootState(DISABLE_BOOT)
        }
    }

    private fun setMaxCache(maxCache: Int) {
        FileAndMemoryHelper.sizeOfMemoryToUse = maxCache
    }

    private fun clearAllCache() {
        FileAndMemoryHelper.deleteAllFiles()
    }
    //</editor-fold>

    //<editor-fold desc="Socket">
    private fun initApiScreen() {
        ApiRequest.initScreen(this, progressBarInit) { apiData ->
            val socketLink = "ws://${apiData.webSocketIp}:${apiData.webSocketPort}/"
            // A socket opens here only when no link was saved yet; otherwise the observer has
            // already opened one from the saved link.
            if (AppPreferences.getSocketLink().isEmpty()) {
                startSocket(socketLink)
            }
            AppPreferences.saveImagePath(apiData.libraryImagePath)
            AppPreferences.saveVideoPath(apiData.libraryVideoPath)
            AppPreferences.saveCode(apiData.code)
            AppPreferences.saveSocketLink(socketLink)
            // Once a socket exists, the screen code is sent on it to identify this screen.
            webSocket?.let {
                sendMessageToSocket(AppPreferences.code, it)
            }
        }
    }

    fun startSocket(url: String) {
        // One socket at a time: the one opened before is closed first.
        webSocket?.close(1000, null)
        val request = Request.Builder()
            .url(url)
            .build()
        // newWebSocket connects asynchronously and reports through socketListener.
        webSocket = okHttpClient.newWebSocket(request, socketListener)
        okHttpClient.dispatcher().executorService()
    }

    fun sendMessageToSocket(code: String, webSocket: WebSocket) {
        val message = SocketMessage(code)
        val gson = Gson()
        val json = gson.toJson(message)
        webSocket.send(json)
    }

    fun socketApiData(socketData: String) {
        // Gson throws on malformed JSON; a type that SocketDataType.from maps to null is ignored.
        val api = Gson().fromJson(socketData, RevolutionApi::class.java)

        SocketDataType.from(api.type)?.let {
            when (it) {
                SocketDataType.PING -> {
                    notifySocketForPong()
                }

                SocketDataType.ORIENTATION_CHANGE -> {
                    // A missing orientation is ignored; otherwise the value, String or Float, goes
                    // to changeOrientation.
                    api.orientation?.let { orientation ->
                        changeOrientation(orientation)
                    }
                }

                SocketDataType.SCREEN_DATA -> {
                    // New data replaces the sections shown, as in the branches below.
                    mainView.removeAllSubViews()
                    // screenData also saves this data as the new cache.
                    screenData(api)
                    api.value.name?.let {
                        subTitle.text = it
                    }
                }

                // Reload
                SocketDataType.CHANGE_PLAYING -> {
                    // The cached data is dropped first, so the reload rebuilds from a fresh API
                    // response.
                    AppPreferences.removeRevolutionApiData()
                    mainView.removeAllSubViews()
                    initApiScreen()
                }

                // Delete data and clear cache
                SocketDataType.DELETE_SCREEN -> {
                    subTitle.text = ""
                    // The screen stays on the init view; unlike SCREEN_FORCE_RESTART, no reload
                    // follows.
                    mainView.showViewInitScreen()
                    mainView.removeAllSubViews()
                    FileAndMemoryHelper.deleteAllFiles()
                    AppPreferences.removeRevolutionApiData()
                }

                SocketDataType.SCREEN_FORCE_RESTART -> {
                    // Clears files and cached data like DELETE_SCREEN, then reloads from the API.
                    FileAndMemoryHelper.deleteAllFiles()
                    AppPreferences.removeRevolutionApiData()
                    mainView.removeAllSubViews()
                    initApiScreen()
                }

                // Delete part of data with section_id and reload
                SocketDataType.SECTION_ENDED -> {
                    // Nothing happens when there is no cached data.
                    AppPreferences.revolutionApiData()?.let { data ->

                        val removeFiles = data.value.elements.filter { element -> element.sectionId == api.section_id }
                        if (removeFiles.isNotEmpty()) {
                            removeFiles.forEach { element -> FileAndMemoryHelper.getFileCached(element.fileName())?.delete() }
                        }

                        val newApi = data.copy()
                        newApi.value.elements = data.value.elements.filter { element -> element.sectionId != api.section_id }.toMutableList()
                        mainView.removeAllSubViews()
                        screenData(newApi)
                    }
                }

                // Delete section replace by new
                SocketDataType.NEW_SCHEDULE_ELEMENTS -> {
                    AppPreferences.revolutionApiData()?.let { data ->

                        // With no new elements there is no section to replace.
                        val sectionId = api.value.elements.firstOrNull()?.sectionId ?: return@let

                        val removeFiles = data.value.elements.filter { element -> element.sectionId == sectionId }
                        if (removeFiles.isNotEmpty()) {
                            removeFiles.forEach { element -> FileAndMemoryHelper.getFileCached(element.fileName())?.delete() }
                        }

                        val newApi = data.copy()
                        // The new elements follow the kept ones. Example: cached sections 1 and 2
                        // plus new section-2 elements give section 1's elements followed by the
                        // new ones.
                        newApi.value.elements = data.value.elements.filter { element -> element.sectionId != sectionId } + api.value.elements
                        mainView.removeAllSubViews()
                        screenData(newApi)
                    }
                }

                else -> {}
            }
        }
    }

    private fun changeOrientation(state: Any?) {
        // A String is mapped through ScreenOrientation; a Float is used as is; anything else, null
        // included, gives 0f.
        val orientation = when (state) {
            is String -> ScreenOrientation.from(state).getOrientation()
            is Float -> state
            else -> 0f
        }

        // Keeps the menu, the view, the stored rotation and the server in step; the server is told
        // even when the change came from it.
        MenuItemHelper.changeStateOfOrientationItem(navViewRevolution, orientation)
        mainView.changeOrientation(orientation)
        AppPreferences.saveScreenRotation(orientation)
        notifySocketForOrientation(orientation)
    }

    private fun screenData(revolutionApi: RevolutionApi) {
        // Files not referenced by the new elements are pruned only for a non-empty list, so empty
        // data leaves the cache on disk.
        if (!revolutionApi.value.elements.isNullOrEmpty()) {
            FileAndMemoryHelper.deleteUnCommonFiles(revolutionApi.value.elements)
        }

        mainView.setScreenData(revolutionApi, workManager)
        // Saved so the offline path and the section messages can rebuild from it later.
        AppPreferences.saveRevolutionApiData(revolutionApi)
    }

    private fun notifySocketForOrientation(orientation: Float) {
        // The angle is converted back through ScreenOrientation.to and sent under the screen code.
        val localOrientation = LocalOrientation(AppPreferences.code, "screen_orientation_change", ScreenOrientation.to(orientation))
        val gson = Gson()
        val jsonData = gson.toJson(localOrientation)
        webSocket?.send(jsonData)
    }

    private fun notifySocketForPong() {
        // Reply to a PING, tagged with the screen code.
        val pong = Pong(AppPreferences.code, "pong")
        val gson = Gson()
        val jsonData = gson.toJson(pong)
        webSocket?.send(jsonData)
    }

    //</editor-fold>

    private fun initViewsAndData() {
        txtRevolutionBuildTitle.text = String.format(resources.getString(R.string.menu_build_info), BuildConfig.VERSION_NAME)
        val header = navViewRevolution.getHeaderView(0)
        // subTitle is lateinit and set here, before any socket message can write to it.
        subTitle = header.findViewById(R.id.txtMenuHeaderSubTitle)

        // Menu actions come back to this activity through these function references.
        MenuItemHelper.init(
            navViewRevolution,
            applicationContext,
            ::menuItem,
            ::bootState,
            ::setMaxCache,
            ::clearAllCache
        )

        MenuItemHelper.setInitMaxCache(navViewRevolution, FileAndMemoryHelper.sizeOfMemoryToUse)
        MenuItemHelper.setAvailableDeviceStorage(navViewRevolution, FileAndMemoryHelper.memorySize())
        MenuItemHelper.setUsedStorage(navViewRevolution, FileAndMemoryHelper.revolutionFolderSize().toFloat())

        MenuItemHelper.changeBootState(navViewRevolution, getBootState())

        // changeOrientation also notifies the socket, but webSocket is still null here, so nothing
        // is sent.
        val orientation = AppPreferences.screenRotation
        changeOrientation(orientation)

        // Comparing with false means a null result shows no alert.
        if (AppPreferences.isFirstTimeInApp() == false) {
            showBootAlert(navViewRevolution)
        }

        // Connection state: online starts the API and socket, offline falls back to cached data
        observer = Observer {
            if (it) {
                // A new client is built each time the state reports online.
                okHttpClient = OkHttpClient()
                initApiScreen()
                mainView.showNoInternetConnection(false)
                if (AppPreferences.getSocketLink().isNotEmpty()) {
                    startSocket(AppPreferences.getSocketLink())
                }
            } else {
                // A folder size of 0.0 means nothing is cached, so the no-connection view is
                // shown.
                if (FileAndMemoryHelper.revolutionFolderSize() == 0.0) {
                    mainView.showNoInternetConnection(true)
                } else {
                    mainView.showNoInternetConnection(false)
                    val api = AppPreferences.revolutionApiData()
                    api?.let {
                        // Cached data is shown without pruning files or saving it again.
                        mainView.setScreenData(it, workManager)
                    }
                }
            }
        }
    }

    // Method for handle EventsType from EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventsType) {
        // Every event type takes the same branch, which refreshes the menu's cache limit and
        // used-storage figures.
        when(event) {
            else -> {
                MenuItemHelper.setInitMaxCache(navViewRevolution, AppPreferences.memoryAvailable)
                MenuItemHelper.setUsedStorage(navViewRevolution, FileAndMemoryHelper.revolutionFolderSize().toFloat())
            }
        }
    }
}
