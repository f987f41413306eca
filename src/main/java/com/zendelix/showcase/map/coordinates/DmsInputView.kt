/*
 * Provides the degrees-minutes-seconds entry row, with one line of edit fields, separator buttons
 * and a direction group for latitude and another for longitude. The init block sets the DMS type
 * and hands both view lists to the parent row. validateCoordinate and buildItem read the split
 * parts by position: 0 to 4 are latitude degrees, minutes, whole seconds, second fraction and
 * direction, and 5 to 9 are the same for longitude. onCoordinateChanged writes parts back into the
 * fields in that same order.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import com.zendelix.erzgebirge.R
import com.zendelix.converter.CoordinateConverter
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.units.CompassDirection
import kotlin.math.abs

class DmsInputView(
    context: Context
) : CoordinatesEntryRow(context) {

    /**
     * Sets the DMS title, then builds the latitude and longitude lines and passes them to the
     * parent as first and second lines.
     */
    init {
        setTitle(CoordinatesItem.Type.DMS)
        setCoordinatesViews(getFirstLineViews(), getSecondLineViews())
    }

    /**
     * Builds the latitude line as degrees, minutes, whole seconds and second fraction, each field
     * followed by its separator button, then a north/south group and a trailing comma; every field
     * registers this view as its listener.
     */
    private fun getFirstLineViews(): List<View> {
        val views = ArrayList<View>()
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "47", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton(""))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "33", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton("'"))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "48", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton("."))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "91", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton("\""))
        views.add(spacerView)
        // buildItem compares part 4 with the localized south label, so any other selection gives a
        // positive latitude.
        views.add(createRadioGroup(listOf(CompassDirection.NORTH.format(context), CompassDirection.SOUTH.format(context))))
        views.add(createTextView(",", true))

        return views
    }

    /**
     * Mirrors the latitude line for longitude, with an east/west group and no trailing comma; only
     * its last field passes an extra false to Config.
     */
    private fun getSecondLineViews(): List<View> {
        val views = ArrayList<View>()
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "10", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton(""))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "12", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton("'"))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "36", listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton("."))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(Regex(""), 2, "32", false, listener = this@DmsInputView)
        })
        views.add(spacerView)
        views.add(createRadioButton("\""))
        views.add(spacerView)
        // buildItem compares part 9 with the localized west label, so any other selection gives a
        // positive longitude.
        views.add(createRadioGroup(listOf(CompassDirection.EAST.format(context), CompassDirection.WEST.format(context))))

        return views
    }

    /**
     * validateCoordinate and buildItem both read this output by position, so any change to the
     * split changes which part is degrees, minutes or direction.
     */
    private fun splitCoordinate(coordinate: String): List<String> {
        return coordinate
            .split(*charArrayOf())
            .map { Regex("").replace(it, "") }
    }

    /**
     * Returns true when it has shown an error and false when the input passes. Checks stop at the
     * first failure, in this order: ten parts, non-empty degrees, latitude within ±90 and
     * longitude within ±180, then minutes and seconds. For example, 91 latitude degrees shows the
     * invalid-latitude error and returns true.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        // The degrees stay unpadded, so an empty degree field shows its missing-value error.
        val parts = splitCoordinate(coordinate).mapIndexed { i, part -> if (i == 0 || i == 5) part else part.padStart(1, '0') }

        // Ten parts are needed, five per line, the same count of fields and groups that
        // onCoordinateChanged fills.
        if (parts.isNullOrEmpty() || parts.size != 10) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }
        if (parts[0].isEmpty()) {
            showError(context.getString(R.string.coordinates_entlatitude))
            return true
        }
        if (parts[5].isEmpty()) {
            showError(context.getString(R.string.coordinates_entlongitude))
            return true
        }
        if (parts[0].toDouble() !in -90.0..90.0) {
            showError(context.getString(R.string.coordinates_invalidlatitude))
            return true
        }
        if (parts[5].toDouble() !in -180.0..180.0) {
            showError(context.getString(R.string.coordinates_invalidlongitude))
            return true
        }
        // Minutes on both axes must lie in 0 to 60 inclusive, so 60 itself passes; the seconds
        // check below works the same way on the whole-second parts.
        if (parts[1].toDouble() !in 0.0..60.0
            || parts[6].toDouble() !in 0.0..60.0
        ) {
            showError(context.getString(R.string.coordinates_mins_zerotosixty))
            return true
        }
        if (parts[2].toDouble() !in 0.0..60.0
            || parts[7].toDouble() !in 0.0..60.0
        ) {
            showError(context.getString(R.string.coordinates_secs_zerotosixty))
            return true
        }
        return false
    }

    /**
     * Returns null without touching the error state when asked for another type. Otherwise it
     * clears the error and builds a degree, minute and second list for each axis for the
     * converter.
     */
    override fun buildItem(type: String, coordinate: String): org.locationtech.proj4j.ProjCoordinate? {
        // 47°33'48.91" N, 10°12'36.32" E
        if (this.type != type) return null
        clearError()
        // padStart(1, '0') changes only an empty part, turning it into "0", so a blank minute or
        // second reads as zero.
        val refCoordinate = splitCoordinate(coordinate).map { it.padStart(1, '0') }

        val latitudinal = mutableListOf<Double>()
        val longitudinal = mutableListOf<Double>()

        // The sign comes only from the direction, because abs drops any sign typed into the
        // degrees: -47 with north gives 47, and 47 with south gives -47.
        if (refCoordinate[4] == CompassDirection.SOUTH.format(context)) {
            latitudinal.add(-abs(refCoordinate[0].toDouble()))
        } else {
            latitudinal.add(abs(refCoordinate[0].toDouble()))
        }

        latitudinal.add(refCoordinate[1].toDouble())
        // Seconds are joined from the whole and fraction fields, so parts "48" and "91" give
        // 48.91.
        latitudinal.add((refCoordinate[2] +"."+ refCoordinate[3]).toDouble())

        if (refCoordinate[9] == CompassDirection.WEST.format(context)) {
            longitudinal.add(-abs(refCoordinate[5].toDouble()))
        } else {
            longitudinal.add(abs(refCoordinate[5].toDouble()))
        }

        longitudinal.add(refCoordinate[6].toDouble())
        longitudinal.add((refCoordinate[7] +"."+ refCoordinate[8]).toDouble())

        // Each list is ordered degrees, minutes, seconds, and that order is what gets passed to
        // fromDms.
        return CoordinateConverter.fromDms(latitudinal, longitudinal)
    }

    /**
     * Writes parts as hints when isPlaceholder is true, otherwise as editable text. Each radio
     * group checks the button whose text equals its part and unchecks the rest. A null coordinate
     * or a missing part clears the field's text or hint and unchecks every button in the group.
     */
    override fun onCoordinateChanged(coordinate: String?, isPlaceholder: Boolean) {
        //        47°33'48.91" N, 10°12'36.32" E
        val refCoordinate = coordinate?.split(*charArrayOf())

        // the index runs on across both lines
        var i = 0
        // Children that are neither edit fields nor radio groups, such as spacers and separator
        // buttons, are skipped without advancing i.
        coordinateViewFirst?.children?.forEach {
            if (it is CoordinateEditText) {
                if (isPlaceholder) it.hint = refCoordinate?.getOrNull(i)
                else it.setText(refCoordinate?.getOrNull(i), TextView.BufferType.EDITABLE)
                i++
            } else if (it is RadioGroup) {
                (it.children as Sequence<RadioButton>).forEach { radioButton ->
                    radioButton.isChecked = radioButton.text == refCoordinate?.getOrNull(i)
                }
                i++
            }
        }

        // The first line holds four fields and one group, so i starts here at 5 and longitude
        // reads parts 5 to 9.
        coordinateViewSecond?.children?.forEach {
            if (it is CoordinateEditText) {
                if (isPlaceholder) it.hint = refCoordinate?.getOrNull(i)
                else it.setText(refCoordinate?.getOrNull(i), TextView.BufferType.EDITABLE)
                i++
            } else if (it is RadioGroup) {
                (it.children as Sequence<RadioButton>).forEach { radioButton ->
                    radioButton.isChecked = radioButton.text == refCoordinate?.getOrNull(i)
                }
                i++
            }
        }
    }
}
