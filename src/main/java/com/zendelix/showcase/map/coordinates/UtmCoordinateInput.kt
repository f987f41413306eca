/*
 * Provides a UTM entry row with fields for zone and latitude band, easting and northing.
 * validateCoordinate checks a space-separated string piece by piece, then checks it whole against
 * utmPattern. buildItem converts a validated string through CoordinateConverter to WGS84
 * (EPSG:4326). onCoordinateChanged spreads a space-separated string over the edit fields in order.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.converter.CoordinateConverter
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import org.locationtech.proj4j.ProjCoordinate

class UtmCoordinateInput(context: Context) : CoordinatesEntryRow(context) {

    init {
        setTitle(CoordinatesItem.Type.UTM)
        setCoordinatesViews(getViews())
    }

    private fun getViews(): List<View> {
        return mutableListOf<View>().apply {
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^[1-9]?[0-9]?[A-HJ-NP-Za-hj-np-z]?$"),
                    maxLength = 3,
                    placeHolder = "32T",
                    inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    filter = letterOrDigitInputFilter,
                    listener = this@UtmCoordinateInput
                ))
            })
            add(spacerView)
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^\\d*$"),
                    maxLength = 7,
                    placeHolder = "591025",
                    listener = this@UtmCoordinateInput
                ))
            })
            add(spacerView)
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^\\d*$"),
                    maxLength = 7,
                    placeHolder = "5267506",
                    lastField = false,
                    listener = this@UtmCoordinateInput
                ))
            })
        }
    }

    /**
     * Matches zone and band, optional whitespace, then an easting and a northing of one to seven
     * digits each, separated by whitespace. Lowercase bands are allowed here.
     */
    private val utmPattern = Regex("^([1-9]?[0-9]?[A-HJ-NP-Za-hj-np-z])\\s*(\\d{1,7})\\s+(\\d{1,7})$")

    private fun splitBySpace(s: String): List<String> {
        return s.split(" ")
    }

    /**
     * Returns true when the input is invalid, after showing a message for the first failing check.
     * Example: "32T 591025 5267506" splits into three parts, the zone regex yields 32 and T, both
     * numbers parse and the whole string matches utmPattern, so the result is false. Both regexes
     * must pass, so the first rejects a lowercase band such as "32t" and the second rejects a
     * three-digit zone.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        val c = splitBySpace(coordinate)
        // The split is on single spaces, so a double space produces an empty part and changes the
        // count.
        if (c.isEmpty() || c.size != 3) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // zone number followed by an upper case latitude band letter
        val matcher = if (c[0].isEmpty()) {
            showError(context.getString(R.string.coordinates_entutm_zone))
            return true
        } else {
            Regex("^(\\d+)([A-Z])$").find(c[0], 0)
        }
        val zone = matcher?.groupValues?.get(1)
        val line = matcher?.groupValues?.get(2)

        // A failed match leaves both groups null, which fails this check.
        if (zone?.toIntOrNull() == null || line.isNullOrEmpty()) {
            showError(context.getString(R.string.coordinates_invalidutm))
            return true
        }

        if (c[1].toIntOrNull() == null) {
            showError(context.getString(R.string.coordinates_eastingnotzone))
            return true
        }

        if (c[2].toIntOrNull() == null) {
            showError(context.getString(R.string.coordinates_northingnotzone))
            return true
        }

        if (!coordinate.matches(utmPattern)) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        return false
    }

    /**
     * Handles only this row's type. The parts are indexed without checks, so the string must
     * already have passed validateCoordinate.
     */
    override fun buildItem(type: String, coordinate: String): ProjCoordinate? {
        return if (this.type == type) {
            clearError()

            val c = splitBySpace(coordinate)
            val en = CoordinateConverter.parseEastingNorthing(c[1], c[2])
            // WGS84
            CoordinateConverter.fromUtm(en, CoordinateConverter.parseUtmZone(c[0]), "EPSG:4326")
        } else {
            null
        }
    }

    /**
     * Unlike the Swiss row, this uses the parts as they are, without padding, and never clears or
     * collapses the row. A null coordinate sets each field's hint or text to null.
     */
    override fun onCoordinateChanged(coordinate: String?, interactive: Boolean) {
        val c = coordinate?.split(" ")
        coordinateViewFirst?.let { group ->
            val count = group.childCount
            if (count > 0) {
                var index = 0
                for (i in 0 until count) {
                    val view = group.getChildAt(i)
                    if (view is CoordinateEditText) {
                        if (interactive) {
                            view.hint = c?.get(index)
                        } else {
                            view.setText(c?.get(index), TextView.BufferType.EDITABLE)
                        }
                        index++
                    }
                }
            }
        }
    }
}
