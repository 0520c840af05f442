/*
 * Rotates a list of elements through three stacked views: an image view, a video player and a web
 * view. Construction shows the first element and starts a handler timer. The timer waits the
 * current element's time in seconds, moves the index forward (wrapping to zero), shows the next
 * element and schedules itself again. Each element fades its own view in and the others out, sets
 * scaling, then loads a cached file or the element's url while a download is queued. stop, retry
 * and release control the timer, the player and the queued downloads.
 */
package net.dalvera.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.work.WorkManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File
import kotlin.math.roundToLong
import net.dalvera.R
import net.dalvera.apimodels.ElementApi
import net.dalvera.enums.ElementType
import net.dalvera.enums.ScaleType

class SectionHelper(
        private val context: Context,
        private val workManager: WorkManager,
        private val elements: List<ElementApi>?,
        private val imageView: ImageView,
        private val playerView: PlayerView,
        private val webView: WebView) {


    /**
     * Built in init and set to null by release, so the player calls made with ?. afterwards do
     * nothing.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * The last argument lets HTTP sources follow redirects that switch between http and https.
     */
    private val defaultHttp: DefaultHttpDataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.getString(R.string.app_name)), null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true)
    /**
     * Wraps the HTTP factory so the same media source factory plays both local cached file paths
     * and remote urls.
     */
    private val dataSourceFactory = DefaultDataSourceFactory(context, null, defaultHttp)
    /**
     * A no-argument Handler binds to the constructing thread's looper, so construction must happen
     * on a looper thread, and timer steps run there.
     */
    private val handler = Handler()
    private var currentIndex = 0
    private var runnable: Runnable? = null

    init {
        exoPlayer = SimpleExoPlayer.Builder(context).build()
        // With a null or empty list the player is still built, but nothing is shown and no timer
        // starts.
        if (!elements.isNullOrEmpty()) {
            playerView.player = exoPlayer
            startPlaying(elements[currentIndex])
            setTimer()
        }
    }

    /**
     * The delay uses the element currently shown. For example, with three elements at index 2 and
     * time 5, the step fires after 5000 ms and wraps the index to 0.
     */
    private fun setTimer() {
        if (!elements.isNullOrEmpty()) {
            runnable = Runnable {
                currentIndex++
                if (currentIndex >= elements.size) {
                    currentIndex = 0
                }
                startPlaying(elements[currentIndex])
                // Each step schedules the next, so the rotation keeps going until the callback is
                // removed.
                setTimer()
            }
            // Only the latest runnable is kept, and stop and release remove that one.
            handler.postDelayed(runnable, elements[currentIndex].time * 1000L)
        }
    }

    fun stop() {
        handler.removeCallbacks(runnable)
        if (exoPlayer != null) {
            exoPlayer?.stop()
            playerView.onPause()
        }
        cancelDownloading()
    }

    /**
     * Shows the element at the current index again and restarts its full delay, then resumes the
     * player.
     */
    fun retry() {
        if (!elements.isNullOrEmpty()) {
            startPlaying(elements[currentIndex])
            setTimer()
        }
        if (exoPlayer != null) {
            exoPlayer?.retry()
            playerView.onResume()
        }
    }

    fun release() {
        handler.removeCallbacks(runnable)
        if (exoPlayer != null) {
            exoPlayer?.stop()
            exoPlayer?.release()
            exoPlayer = null
        }
        cancelDownloading()
    }

    /**
     * Cancels every WorkManager job with this tag, not just the downloads for the current element.
     */
    private fun cancelDownloading() {
        workManager.cancelAllWorkByTag(DownloadHelper.TAG)
    }

    private fun startPlaying(element: ElementApi) {
        when (ElementType.from(element.type)) {
            ElementType.IMAGE -> {
                playerView.bringToFront()
                scale(imageView, element.fill)
                animate(imageView, 1f, 50L)
                animate(playerView, 0f, 350L)
                animate(webView, 0f, 350L)
                // The type switch does not change the web view's z-order, so only alpha hides it.
                imageView.loadUrl(file(element)!!, element.fill)
            }
            ElementType.VIDEO -> {
                imageView.bringToFront()
                scale(playerView, element.fill)
                animate(playerView, 1f, 50L)
                animate(imageView, 0f, 350L)
                animate(webView, 0f, 350L)
                playVideo(file(element))
            }
            ElementType.WEB -> {
                animate(webView, 1f, 50L)
                animate(playerView, 0f, 50L)
                animate(imageView, 0f, 350L)
                loadWeb(element.link, element.fill)
            }
        }
    }

    private fun loadWeb(url: String, scaleType: Int) {
        // Registering under the same name on each load replaces the earlier bridge object, so the
        // page always gets the current scale type.
        webView.addJavascriptInterface(WebViewResize(webView, scaleType), "WebViewResize")
        val webViewSettings = webView.settings
        webViewSettings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            // Keeps link navigation inside this WebView instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Sends the page's scroll width to the bridge after each load. The parameter is
                // named height, but it carries this width.
                webView.loadUrl("javascript:window.WebViewResize.processHeight(document.documentElement.scrollWidth);")
                super.onPageFinished(view, url)
            }
        }
        webView.loadUrl(url)
    }

    class WebViewResize(private val webView: WebView, private val scaleType: Int) {
        @JavascriptInterface
        fun processHeight(height: Float) {
            // The page calls this on the WebView's bridge thread, so the view is read and scaled on
            // the UI thread.
            if (height > 0) webView.post {
                // Uses a view-to-page width ratio rounded to three decimals. For example, 1080 /
                // 720 gives 1.5, and CENTER_CROP scales the page by 1.5.
                val scale: Double = (webView.measuredWidth.toDouble() / height * 1000.0).roundToLong() / 1000.0
                // FIT_CENTER sets the scale back to 1, so a crop scale from an earlier page does
                // not carry over.
                when (ScaleType.from(scaleType)) {
                    ScaleType.CENTER_CROP -> {
                        webView.scaleX = scale.toFloat()
                        webView.scaleY = scale.toFloat()
                    }
                    ScaleType.FIT_CENTER -> {
                        webView.scaleX = 1F
                        webView.scaleY = 1F
                    }
                }
            }
        }
    }


    private fun playVideo(url: Any?) {
        // A String is used as the url. Any other value is cast to File, and its path is parsed.
        val uri = Uri.parse(if (url is String) url else (url as File).path)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        exoPlayer?.prepare(mediaSource)
        exoPlayer?.playWhenReady = true
        // Video always plays muted.
        exoPlayer?.audioComponent?.volume = 0f
    }

    private fun scale(view: ImageView, type: Int) {
        when (ScaleType.from(type)) {
            ScaleType.CENTER_CROP -> view.scaleType = ImageView.ScaleType.CENTER_CROP
            ScaleType.FIT_CENTER -> view.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    private fun scale(view: PlayerView, type: Int) {
        when (ScaleType.from(type)) {
            // ZOOM fills the view and crops the overflow. FIT shows the whole frame with empty
            // bands.
            ScaleType.CENTER_CROP -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            ScaleType.FIT_CENTER -> view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    private fun animate(view: View, alpha: Float, duration: Long) {
        // Only alpha changes, so hidden views stay laid out on screen.
        view.animate().alpha(alpha).setDuration(duration).start()
    }

    /**
     * Returns the cached file when it exists. Otherwise it queues a download under the file name
     * and returns the remote url, so the element plays now and later rounds use the cache.
     */
    private fun file(element: ElementApi): Any? {
        var url: Any? = FileAndMemoryHelper.getFileCached(element.fileName())
        if (url == null) {
            DownloadHelper.downloadUrl(workManager, element.url(), element.fileName())
        }
        if (url == null) {
            url = element.url()
        }
        return url
    }
}
