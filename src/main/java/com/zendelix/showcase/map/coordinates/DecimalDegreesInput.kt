/*
 * Decimal-degree coordinate entry row with four numeric fields: latitude degrees and decimals,
 * then longitude degrees and decimals, separated by dot and comma labels. validateCoordinate
 * checks the combined text, shows a message and returns true when it is invalid. buildItem turns
 * the text into a proj4j ProjCoordinate. It reads both decimal halves by index, so it expects the
 * form that validation accepts. onCoordinateChanged splits a full coordinate string back into the
 * four fields, as text or as hints.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem

class DecimalDegreesInput(context: Context) : CoordinatesEntryRow(context) {

    /**
     * Needs a dot in each value, at most two latitude and three longitude degree digits, each with
     * an optional sign; "47.34173,-10.210091" matches.
     */
    private val coordinatePattern = Regex("^([+-]?\\d{0,2})\\.(\\d*),?\\s*([+-]?\\d{0,3})\\.(\\d*)$")
    /**
     * Pads an empty decimal part to one zero, so "47." is read as "47.0".
     */
    private val padLength = 1

    init {
        setTitle(CoordinatesItem.Type.DD)

        setCoordinatesViews(getViews())
    }

    private fun getViews(): List<View> {
        val list = mutableListOf<View>()

        // The latitude degree field allows a minus sign plus two digits, which is why maxLength is
        // 3.
        list.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(
                regex = Regex("^[-]?\\d{0,2}$"), maxLength = 3, placeHolder = "47", listener = this@DecimalDegreesInput,
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            )
        })
        list.add(spacerView)
        list.add(createTextView("."))
        list.add(spacerView)
        list.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(
                regex = Regex("^\\d*$"), maxLength = 7, placeHolder = "34173", listener = this@DecimalDegreesInput
            )
        })


        list.add(spacerView)
        list.add(createTextView(","))
        list.add(spacerView)
        list.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(
                regex = Regex("^[-]?\\d{0,3}$"), maxLength = 4, placeHolder = "-10", listener = this@DecimalDegreesInput,
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            )
        })
        list.add(spacerView)
        list.add(createTextView("."))
        list.add(spacerView)
        list.add(CoordinateEditText(context).apply {
            configuration = CoordinateEditText.Config(
                regex = Regex("^\\d*$"), maxLength = 7, placeHolder = "210091", lastField = false, listener = this@DecimalDegreesInput
            )
        })

        return list
    }

    /**
     * Returns true when the input is invalid, after showing the matching error, and false when it
     * is valid.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        val cStripped = coordinate.filterNot { it.isWhitespace() }

        val splitList = splitCoordinates(coordinate)

        // Whitespace is ignored and exactly one comma is required, so "47.1,10.2,3" yields three
        // parts and is rejected.
        if (splitList.isEmpty() || splitList.size != 2) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        } else {
            val split1 = splitList[0].split(".")
            if (split1[0].isEmpty()) {
                showError(context.getString(R.string.coordinates_entlatitude))
                return true
            }
            val split2 = splitList[1].split(".")
            if (split2[0].isEmpty()) {
                showError(context.getString(R.string.coordinates_entlongitude))
                return true
            }

            // A value with no dot, such as "47", splits to ["47"] and becomes "47.0" through
            // getOrElse and padding.
            val latString = split1[0] + "." + split1.getOrElse(1) { "" }.padEnd(padLength, '0')
            val lonString = split2[0] + "." + split2.getOrElse(1) { "" }.padEnd(padLength, '0')

            val latDouble = latString.toDouble()
            val lonDouble = lonString.toDouble()

            // The range checks run before the pattern check, so "95.0,10.0" reports an invalid
            // latitude rather than a format error.
            if (latDouble !in (-90.0..90.0)) {
                showError(context.getString(R.string.coordinates_invalidlatitude))
                return true
            }
            if (lonDouble !in (-180.0..180.0)) {
                showError(context.getString(R.string.coordinates_invalidlongitude))
                return true
            }

            // Catches what the range checks miss: "1.5.5,10.0" passes the range check as 1.5 but
            // fails the pattern.
            if (!coordinatePattern.matches(cStripped)) {
                showError(context.getString(R.string.coordinates_invalidcoordinate))
                return true
            }
        }

        return false

    }

    override fun buildItem(type: String, coordinate: String): org.locationtech.proj4j.ProjCoordinate? {
        // Yields null when the requested type is not this row's type.
        if (this.type != type) {
            return null
        }
        clearError()

        val splitList = splitCoordinates(coordinate)


        val split1 = splitList[0].split(".")
        val split2 = splitList[1].split(".")

        val latString = split1[0] + "." + split1[1].padEnd(padLength, '0')
        val lonString = split2[0] + "." + split2[1].padEnd(padLength, '0')

        val latDouble = latString.toDouble()
        val lonDouble = lonString.toDouble()

        // Longitude is passed as x and latitude as y.
        return org.locationtech.proj4j.ProjCoordinate(lonDouble, latDouble)
    }

    private fun splitCoordinates(s: String): List<String> {
        val cStripped = s.filterNot { it.isWhitespace() }

        return cStripped.split(",")
    }

    override fun onCoordinateChanged(coordinate: String?, isHintChange: Boolean) {
        // Whitespace removed, then split into the four number parts (degrees and decimals of both values)
        val array = coordinate?.filterNot { it.isWhitespace() }
            ?.toString()?.split(",")?.flatMap { it.split(".") }

        // Only the edit texts inside coordinateViewFirst are filled, in child order.
        val viewInTheMiddle = coordinateViewFirst
        if (viewInTheMiddle != null) {
            var index = 0
            for (i in 0 until viewInTheMiddle.childCount) {
                val child = viewInTheMiddle.getChildAt(i)
                if (child is CoordinateEditText) {
                    if (isHintChange) {
                        // The pieces are assigned in split order, first by comma and then by dot.
                        // A null coordinate gives every field null.
                        child.hint = array?.get(index)
                    } else {
                        child.setText(array?.get(index), TextView.BufferType.EDITABLE)
                    }
                    // The index advances only for edit texts, so spacers and labels do not shift
                    // the assignment.
                    index++
                }
            }
        }
    }
}
