/*
 * Shows an exposition rose as eight images, one per Exposition, inflated from a layout and shown
 * or hidden one by one. EditExpositionView toggles single images through setExpositionVisible.
 * showExpositions applies one state to a group, and hideAll hides every image. The view keeps no
 * selection of its own: which directions appear is only the visibility of the images.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.Exposition

class ExpositionView : CoordinatorLayout {
    /**
     * Each image field is null until initViews runs, or stays null if the layout has no view with
     * the matching id. Every update uses a safe call, so a missing image is skipped.
     */
    private var northImage: ImageView? = null
    private var northEastImage: ImageView? = null
    private var eastImage: ImageView? = null
    private var southEastImage: ImageView? = null
    private var southImage: ImageView? = null
    private var southWestImage: ImageView? = null
    private var westImage: ImageView? = null
    private var northWestImage: ImageView? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    /**
     * Both constructors call this, so the images are bound whichever way the view is created.
     */
    private fun initViews(context: Context?) {
        inflate(context, R.layout.view_exposition, this)
        northImage = findViewById(R.id.exposition_0)
        northEastImage = findViewById(R.id.exposition_45)
        eastImage = findViewById(R.id.exposition_90)
        southEastImage = findViewById(R.id.exposition_135)
        southImage = findViewById(R.id.exposition_180)
        southWestImage = findViewById(R.id.exposition_225)
        westImage = findViewById(R.id.exposition_270)
        northWestImage = findViewById(R.id.exposition_315)
    }

    /**
     * Only the given directions change. With {EAST} and show false, only the east image hides and
     * the rest keep their state.
     */
    fun showExpositions(expositions: Set<Exposition>, show: Boolean) {
        for (exposition in expositions) setExpositionVisible(exposition, show)
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden image also gives up its layout space.
     */
    fun setExpositionVisible(exposition: Exposition, show: Boolean) {
        val visibility = if (show) VISIBLE else GONE
        when (exposition) {
            Exposition.NORTH -> northImage?.visibility = visibility
            Exposition.NORTH_EAST -> northEastImage?.visibility = visibility
            Exposition.EAST -> eastImage?.visibility = visibility
            Exposition.SOUTH_EAST -> southEastImage?.visibility = visibility
            Exposition.SOUTH -> southImage?.visibility = visibility
            Exposition.SOUTH_WEST -> southWestImage?.visibility = visibility
            Exposition.WEST -> westImage?.visibility = visibility
            Exposition.NORTH_WEST -> northWestImage?.visibility = visibility
        }
    }

    /**
     * Sets each image directly rather than through setExpositionVisible. A later show call
     * restores only the image for that exposition.
     */
    fun hideAll() {
        northImage?.visibility = GONE
        northEastImage?.visibility = GONE
        eastImage?.visibility = GONE
        southEastImage?.visibility = GONE
        southImage?.visibility = GONE
        southWestImage?.visibility = GONE
        westImage?.visibility = GONE
        northWestImage?.visibility = GONE
    }
}
