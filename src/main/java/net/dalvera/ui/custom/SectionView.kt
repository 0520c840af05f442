/*
 * A RelativeLayout that builds one inflated child view per section of a ValueApi. Each child is
 * sized and placed by percentages of this view's measured size, and is tagged with its section id.
 * Each child's image, player and web views, together with the elements for that section, go to a
 * SectionHelper. stop, retry and release are passed on to every helper. changeSizeOfSections later
 * re-applies the percentages to a new parent size, using the section list stored in
 * AppPreferences.
 */
package net.dalvera.ui.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.work.WorkManager

import com.google.android.exoplayer2.ui.PlayerView

import java.util.Random

import kotlin.math.roundToInt

import net.dalvera.R
import net.dalvera.apimodels.SectionApi
import net.dalvera.apimodels.ValueApi
import net.dalvera.persistence.AppPreferences
import net.dalvera.utils.SectionHelper

class SectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Holds one helper per section built by the latest init, in section order; init clears it
     * before rebuilding.
     */
    private var sectionHelpers: MutableList<SectionHelper> = mutableListOf()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_section, this, true)
    }

    fun init(value: ValueApi, workManager: WorkManager) {
        // post defers the work to the view's message queue, so the measured width and height are
        // read after the view has been measured rather than at call time.
        post {
            sectionHelpers.clear()
            val parentWidth = this.measuredWidth
            val parentHeight = this.measuredHeight
            value.sections.forEach { sectionApi ->
                val section = this.section()
                // The id tag is the only link between a child view and its SectionApi;
                // changeSizeOfSections relies on it.
                section.tag = sectionApi.id
                section.layoutParams = this.sectionSize(
                    section, sectionApi, parentWidth, parentHeight
                )

                // A section with no matching elements still gets a helper, with an empty list.
                val elements =
                    value.elements.filter { elementsApi -> elementsApi.sectionId == sectionApi.id }
                this.sectionHelpers.add(
                    SectionHelper(
                        context,
                        workManager,
                        elements,
                        section.findViewById<ImageView>(R.id.imgSection),
                        section.findViewById<PlayerView>(R.id.pvSectionPlayer),
                        section.findViewById<WebView>(R.id.webViewSection)
                    )
                )
                this.addView(section)
            }

        }
    }

    fun stop() = sectionHelpers.forEach { it.stop() }
    fun retry() = sectionHelpers.forEach { it.retry() }
    fun release() = sectionHelpers.forEach { it.release() }

    fun changeSizeOfSections(parentWidth: Int, parentHeight: Int) {
        // If nothing is stored, or there are no sections, no child is resized.
        val sectionApis = AppPreferences.revolutionApiData()?.value?.sections
        sectionApis?.let { elements ->
            (0..childCount).forEach { pos ->
                val section = getChildAt(pos)
                // The range includes childCount itself, where getChildAt returns null, so this
                // check skips it; it also skips untagged children.
                if (section != null && section.tag != null) {
                    val sectionApi =
                        elements.firstOrNull { it.id == section.tag as? Int }
                    if (sectionApi != null) {
                        section.layoutParams =
                            sectionSize(section, sectionApi, parentWidth, parentHeight)
                    }
                }

            }
        }
    }

    private fun section() =
        LayoutInflater.from(context).inflate(R.layout.view_section_item, this, false)

    private fun sectionSize(
        section: View, sectionApi: SectionApi, parentWidth: Int, parentHeight: Int
    ): RelativeLayout.LayoutParams {
        // The cast holds because section() inflates against this RelativeLayout, which gives the
        // child RelativeLayout.LayoutParams.
        val layoutParams = section.layoutParams as LayoutParams
        val width =
            percentageToPx(parentWidth, sectionApi.width)
        val height =
            percentageToPx(parentHeight, sectionApi.height)
        val left =
            percentageToPx(parentWidth, sectionApi.left)
        val top =
            percentageToPx(parentHeight, sectionApi.top)

        layoutParams.width = width
        layoutParams.height = height
        // Left and top margins offset the section from the parent's top-left corner; right and
        // bottom stay 0.
        layoutParams.setMargins(left, top, 0, 0)

        return layoutParams
    }

    /**
     * For example, a size of 1080 at 25 gives 270, and at 33 gives 356.4, which rounds to 356.
     */
    private fun percentageToPx(size: Int, sizeApi: Int) = (size * (sizeApi.toFloat() / 100)).roundToInt()

    private fun randomColor(): Int {
        val r = Random()
        // Alpha is fixed at 255, so the color is opaque; each channel is drawn from 0 to 255.
        return Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256))
    }

}
