/*
 * Builds a horizontally scrolling row of square filter buttons, one per map content option, and
 * keeps their look in step with the nearby selection held by MapContentLiveData.
 * setMapContentOptions rebuilds the whole row, puts a one-dp divider before every button but the
 * first, loads each option's category icon and paints its current state. A click toggles the
 * option through the shared nearby live data and repaints only the clicked button from the
 * returned state.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.app.Application
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.livedata.MapContentLiveData

class NearbyFilterBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : HorizontalScrollView(context, attrs) {

    /**
     * Sole child of the scroll view; it holds all dividers and buttons in order.
     */
    private lateinit var linearLayoutContainer: LinearLayout

    companion object {
        /**
         * If the clicked view is not an ImageView the cast yields null and updateSelectionState
         * does nothing, though the toggle has already happened.
         */
        private fun onOptionClicked(filterBar: NearbyFilterBarView, option: MapContentOption, v: View) {
            val filterBarView = v as? ImageView
            val toggle = MapContentLiveData.factory.create(filterBar.context.applicationContext as Application)
                    .getNearbyLiveData().toggleOption(option)
            filterBar.updateSelectionState(filterBarView, toggle)
        }
    }

    init {
        setUpContainer(context, attrs)
    }

    private fun setUpContainer(context: Context, attrs: AttributeSet?) {
        linearLayoutContainer = LinearLayout(context).apply {
            // Animates children as they are added or removed when the row is rebuilt.
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
        }
        // WRAP_CONTENT width lets the row grow past the screen so the scroll view can scroll; the
        // height fills the bar.
        addView(linearLayoutContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setMapContentOptions(mapContentOptions: List<MapContentOption>) {
        // Clearing first makes repeated calls replace the row rather than append to it; an empty
        // list leaves an empty bar.
        linearLayoutContainer.removeAllViews()

        mapContentOptions.forEach { option ->

            // thin divider between two filter buttons
            if (linearLayoutContainer.childCount > 0) {
                View(context).apply {
                    val dpToPixelSize = DisplayUtils.dpToPixelSize(context, 1f)
                    layoutParams = ViewGroup.LayoutParams(dpToPixelSize, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_27))
                    linearLayoutContainer.addView(this)
                }
            }

            val filterBarView = ImageView(context).apply {

                // Options with no category, icon or URL keep this star; otherwise Glide shows the
                // badge placeholder while loading and on error, then the circle-cropped icon.
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_full_40dp))

                option.category?.icon?.url?.let { url ->
                    OAGlide.with(context)
                        .load(url)
                        .placeholder(R.drawable.ic_badge_default)
                        .error(R.drawable.ic_badge_default)
                        .circleCrop()
                        .priority(Priority.LOW)
                        .into(this)
                }

                layoutParams = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.nearby_filter_button_size),
                    resources.getDimensionPixelSize(R.dimen.nearby_filter_button_size)
                )

                // Reads the state from the same shared live data, so buttons rebuilt later still
                // reflect earlier toggles.
                updateSelectionState(
                    this,
                    MapContentLiveData.factory.create(context.applicationContext as Application)
                        .getNearbyLiveData().isOptionSelected(option)
                )

                setOnClickListener { v ->
                    onOptionClicked(this@NearbyFilterBarView, option, v)
                }
            }

            linearLayoutContainer.addView(filterBarView)
        }
    }

    /**
     * Selected gives a white tint on gray (9f in dark mode, 27 otherwise), unselected a black tint
     * on white; SRC_ATOP tints only the icon's drawn pixels.
     */
    private fun updateSelectionState(preference: ImageView?, selected: Boolean) {
        preference?.let {
            if (selected) {
                it.clearColorFilter()
                it.setColorFilter(ContextCompat.getColor(context, R.color.oa_white), PorterDuff.Mode.SRC_ATOP)
                it.setBackgroundColor(ContextCompat.getColor(context,
                    if (LayoutBuilder.isDarkMode(context)) {
                        R.color.oa_gray_9f
                    } else {
                        R.color.oa_gray_27
                    }))
            } else {
                it.clearColorFilter()
                it.setColorFilter(ContextCompat.getColor(context, R.color.oa_black), PorterDuff.Mode.SRC_ATOP)
                it.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
            }
        }
    }

}
