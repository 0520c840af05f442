/*
 * Root view that inflates view_main and picks one screen: the init screen with the stored code
 * when not connected, an instructions image when there are no elements, or a SectionView fed with
 * the API value and WorkManager. changeOrientation resizes and rotates the view, then passes the
 * measured size to SectionView after layout. showNoInternetConnection toggles an offline image,
 * clears sections when it is shown, and picks the image variant from the stored rotation.
 */
package net.dalvera.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.WorkManager
import net.dalvera.R
import net.dalvera.apimodels.RevolutionApi
import net.dalvera.persistence.AppPreferences

/**
 * View principal que contiene las secciones.
 */
class MainView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_main, this, true)
    }

    /**
     * Rotation is in degrees. Only 0, 90, 180 and 270 change the size; any other value still
     * rotates but keeps the current layout params.
     */
    fun changeOrientation(rotation: Float) {
        val widthScreen = context.resources.displayMetrics.widthPixels
        val heightScreen = context.resources.displayMetrics.heightPixels

        changeLayoutParams(rotation, widthScreen, heightScreen)

        animate().rotation(rotation).setDuration(200).start()
    }

    fun setScreenData(revolutionApi: RevolutionApi, workManager: WorkManager) {
        // Visibility is set first and read back below to decide the early return.
        findViewById<View>(R.id.viewInitScreen).visibility =
            if (revolutionApi.value.screenConnected) GONE else VISIBLE

        if (findViewById<View>(R.id.viewInitScreen).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.txtInitScreenCode).text =
                AppPreferences.code
            return
        }

        // A null or empty elements list shows the instructions image and stops here.
        findViewById<ImageView>(R.id.imgInitScreenInstructions).visibility =
            if (revolutionApi.value.elements.isNullOrEmpty()) VISIBLE else GONE

        if (findViewById<ImageView>(R.id.imgInitScreenInstructions).visibility == View.VISIBLE) {
            return
        }

        findViewById<SectionView>(R.id.sectionView).visibility = VISIBLE
        // Reached only when the screen is connected and elements is non-empty.
        findViewById<SectionView>(R.id.sectionView).init(
            revolutionApi.value,
            workManager
        )
    }

    fun showViewInitScreen() {
        findViewById<View>(R.id.viewInitScreen).visibility = VISIBLE

        findViewById<TextView>(R.id.txtInitScreenCode).text =
            AppPreferences.code
    }

    fun showNoInternetConnection(show: Boolean) {
        findViewById<ImageView>(R.id.imgNoInternetConnection).visibility =
            if (show) VISIBLE else GONE
        if (show) {
            // Shown offline: sections are emptied and released, so retry or setScreenData is
            // needed to show content again.
            removeAllSubViews()
        }

        // A missing stored rotation counts as 0, which selects the landscape image.
        setImageResource(AppPreferences.screenRotation ?: 0f)
    }

    fun removeAllSubViews() {
        findViewById<SectionView>(R.id.sectionView).removeAllViews()
        findViewById<SectionView>(R.id.sectionView).release()
    }

    fun stop() {
        findViewById<SectionView>(R.id.sectionView).stop()
    }

    fun retry() {
        findViewById<SectionView>(R.id.sectionView).retry()
    }

    private fun changeLayoutParams(
        rotation: Float,
        widthScreen: Int,
        heightScreen: Int
    ) {
        // For 90 and 270 the width and height are swapped so the rotated view fills the screen.
        // For example, a 1920x1080 display at 90 gets width 1080 and height 1920.
        if (rotation == 0f) {
            layoutParams.width = widthScreen
            layoutParams.height = heightScreen
            requestLayout()
        } else if (rotation == 180f) {
            layoutParams.width = widthScreen
            layoutParams.height = heightScreen
            requestLayout()
        } else if (rotation == 90f) {
            layoutParams.width = heightScreen
            layoutParams.height = widthScreen
            requestLayout()
        } else if (rotation == 270f) {
            layoutParams.width = heightScreen
            layoutParams.height = widthScreen
            requestLayout()
        }

        // Deferred with post so measuredWidth and measuredHeight reflect the new layout params
        // rather than the old ones.
        post {
            findViewById<SectionView>(R.id.sectionView).changeSizeOfSections(
                measuredWidth,
                measuredHeight
            )
        }

        setImageResource(rotation)
    }

    /**
     * Changes the image only while it is visible. 0 and 180 use the landscape drawable; 90 and 270
     * use the other one.
     */
    private fun setImageResource(rotation: Float) {
        findViewById<ImageView>(R.id.imgNoInternetConnection).apply {
            if (visibility == VISIBLE) {
                if (rotation == 0f || rotation == 180f) {
                    setImageResource(R.drawable.img_no_internet_connection_landscape)
                } else if (rotation == 90f || rotation == 270f) {
                    setImageResource(R.drawable.img_no_internet_connection)
                }
            }
        }
    }
}
