/*
 * Lets the user pick compass expositions with eight check boxes and mirrors each choice onto an
 * ExpositionView in the same layout. A tap on a box goes through updateExposition, which updates
 * the preview, then the selected set, then every registered listener. setExpositions goes through
 * updateCheckBox, which does the same preview and set update and then sets the box. A box fires
 * its change listener only when its state actually changes, so a programmatic change reaches
 * listeners only in that case. The selected set is the state both paths share.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.Exposition

class EditExpositionView : CoordinatorLayout {
    private var northCheckBox: CheckBox? = null
    private var northEastCheckBox: CheckBox? = null
    private var eastCheckBox: CheckBox? = null
    private var southEastCheckBox: CheckBox? = null
    private var southCheckBox: CheckBox? = null
    private var southWestCheckBox: CheckBox? = null
    private var westCheckBox: CheckBox? = null
    private var northWestCheckBox: CheckBox? = null
    private var expositionView: ExpositionView? = null
    /**
     * Holds the expositions currently checked. Because it is a HashSet, adding one that is already
     * present or removing one that is absent changes nothing.
     */
    private val selectedExpositions = HashSet<Exposition>()
    /**
     * Listeners are only ever added. Registering the same object twice makes it receive each
     * change twice.
     */
    private val listeners = ArrayList<ExpositionListener>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflates into this view itself, so the findViewById calls below search the new children.
        // A missing id leaves its field null, and the safe calls later skip it.
        CoordinatorLayout.inflate(context, R.layout.view_edit_exposition, this)
        northCheckBox = findViewById(R.id.check_box_0)
        northEastCheckBox = findViewById(R.id.check_box_45)
        eastCheckBox = findViewById(R.id.check_box_90)
        southEastCheckBox = findViewById(R.id.check_box_135)
        southCheckBox = findViewById(R.id.check_box_180)
        southWestCheckBox = findViewById(R.id.check_box_225)
        westCheckBox = findViewById(R.id.check_box_270)
        northWestCheckBox = findViewById(R.id.check_box_315)
        // Each box is bound to exactly one Exposition, and toggling it calls updateExposition with
        // the new checked state.
        northCheckBox?.setOnCheckedChangeListener { _, isChecked -> updateExposition(Exposition.NORTH, isChecked) }
        northEastCheckBox?.setOnCheckedChangeListener { _, isChecked -> updateExposition(Exposition.NORTH_EAST, isChecked) }
        eastCheckBox?.setOnCheckedChangeListener { _, isChecked -> updateExposition(Exposition.EAST, isChecked) }
        southEastCheckBox?.setOnCheckedChangeListener { _, isChecked -> updateExposition(Exposition.SOUTH_EAST, isChecked) }
        southCheckBox?.setOnCheckedChangeListener { _, isChecked -> updateExposition(Exposition.SOUTH, isChecked) }
        southWestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            updateExposition(
                Exposition.SOUTH_WEST,
                isChecked
            )
        }
        westCheckBox?.setOnCheckedChangeListener { _, isChecked -> updateExposition(Exposition.WEST, isChecked) }
        northWestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            updateExposition(
                Exposition.NORTH_WEST,
                isChecked
            )
        }
        expositionView = findViewById(R.id.exposition_view)
    }

    private fun updateExposition(exposition: Exposition, show: Boolean) {
        expositionView?.setExpositionVisible(exposition, show)
        if (show) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }
        // Listeners receive selectedExpositions itself, not a copy, so a set a listener keeps will
        // change with later toggles.
        for (listener in listeners) {
            listener.onExpositionsChanged(selectedExpositions)
        }
    }

    /**
     * Applies one state to each given exposition and leaves the others alone. For example, passing
     * {NORTH} with true leaves an already checked EAST checked.
     */
    fun setExpositions(expositions: Set<Exposition>, show: Boolean) {
        for (exposition in expositions) updateCheckBox(exposition, show)
    }

    /**
     * Sets the preview and the set first, then the box. If the box changes state, its listener
     * runs updateExposition, which repeats the same idempotent update and notifies listeners. If
     * the box already had that state, no listener is told.
     */
    private fun updateCheckBox(exposition: Exposition, show: Boolean) {
        expositionView?.setExpositionVisible(exposition, show)
        if (show) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }
        when (exposition) {
            Exposition.NORTH -> northCheckBox?.isChecked = show
            Exposition.NORTH_EAST -> northEastCheckBox?.isChecked = show
            Exposition.EAST -> eastCheckBox?.isChecked = show
            Exposition.SOUTH_EAST -> southEastCheckBox?.isChecked = show
            Exposition.SOUTH -> southCheckBox?.isChecked = show
            Exposition.SOUTH_WEST -> southWestCheckBox?.isChecked = show
            Exposition.WEST -> westCheckBox?.isChecked = show
            Exposition.NORTH_WEST -> northWestCheckBox?.isChecked = show
        }
    }

    fun addListener(newListener: ExpositionListener) {
        listeners.add(newListener)
    }

    /**
     * Called with the whole current selection after each box change, not with the single
     * exposition that changed.
     */
    interface ExpositionListener {
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }
}
