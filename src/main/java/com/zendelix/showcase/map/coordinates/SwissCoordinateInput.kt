/*
 * Provides a Swiss grid entry row with four three-digit fields, which hold the two
 * apostrophe-separated groups of the easting and of the northing, set between fixed labels.
 * validateCoordinate splits typed text on the east label and on apostrophes, then hands the groups
 * to CoordinateConverter.parseSwissGrid. buildItem repeats that split and reprojects the result
 * from EPSG:2056 to WGS84 (EPSG:4326). onCoordinateChanged works the other way, spreading a
 * formatted string over the edit fields in order. buildItem indexes the split pieces without
 * checks, so it relies on validateCoordinate having passed first.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.view.View
import android.widget.TextView
import com.zendelix.units.CompassDirection
import com.zendelix.erzgebirge.R
import com.zendelix.converter.CoordinateConverter
import org.locationtech.proj4j.ProjCoordinate

class SwissCoordinateInput(context: Context) : CoordinatesEntryRow(context) {

    init {
        setTitle("swiss")
        setCoordinatesViews(getViews())
    }

    /**
     * The edit fields are listed as easting group one, easting group two, northing group one and
     * northing group two, which is the order of texts in onCoordinateChanged. The radio buttons
     * and spacers only label and separate them.
     */
    private fun getViews(): List<View> {
        return mutableListOf<View>().apply {
            add(createRadioButton("2'"))
            add(spacerView)
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^[0-9]*$"),
                    maxLength = 3,
                    placeHolder = "808",
                    listener = this@SwissCoordinateInput
                ))
            }
            )
            add(spacerView)
            add(createRadioButton("'"))
            add(spacerView)
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^[0-9]*$"),
                    maxLength = 3,
                    placeHolder = "503",
                    listener = this@SwissCoordinateInput
                ))
            }
            )
            add(spacerView)
            add(createRadioButton(CompassDirection.EAST.format(context)))
            add(spacerView)
            add(spacerView)
            add(spacerView)
            add(createRadioButton("1'"))
            add(spacerView)
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^[0-9]*$"),
                    maxLength = 3,
                    placeHolder = "271",
                    listener = this@SwissCoordinateInput
                ))
            }
            )
            add(createRadioButton("'"))
            add(spacerView)
            add(CoordinateEditText(context).apply {
                setConfiguration(CoordinateEditText.Config(
                    regex = Regex("^\\d*$"),
                    maxLength = 3,
                    placeHolder = "781",
                    lastField = false,
                    listener = this@SwissCoordinateInput
                ))
            }
            )
            add(spacerView)
            add(createRadioButton(CompassDirection.NORTH.format(context)))
        }
    }

    /**
     * Removes all whitespace first, so spaces around the labels do not matter, then splits on the
     * localized east label. A valid input yields the easting part and the northing part, which
     * still carries the north label.
     */
    private fun filterAndSplit(s: String): List<String> {
        return s.filter { !it.isWhitespace() }.split(CompassDirection.EAST.format(context))
    }

    /**
     * Returns true when the input is invalid and false when it passes, showing a message for the
     * first failed check. Example, with E and N as the labels: "2'600'000E 1'200'000N" splits into
     * "2'600'000" and "1'200'000", and each of these splits into three pieces. Only pieces 1 and 2
     * are checked, so the leading 2 or 1 is ignored.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        val split = filterAndSplit(coordinate)
        // Exactly one east label must occur, because none gives one piece and two give three.
        if (split.isEmpty() || split.size != 2) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        val split1 = split[0].split("'")
        val split2 = split[1].replace(CompassDirection.NORTH.format(context), "").split("'")
        // Each side needs exactly two apostrophes, which give a prefix and two groups.
        if (split1.isEmpty() || split1.size != 3 || split2.isEmpty() || split2.size != 3) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        if (split1[1].isEmpty() || split1[2].isEmpty() || split2[1].isEmpty() || split2[2].isEmpty()) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // toIntOrNull rejects any group that has a non-digit. Padding a short group such as "5" to
        // "005" does not change its value, and longer groups are not shortened.
        val easting1 = split1[1].padStart(3, '0').toIntOrNull()
        val easting2 = split1[2].padStart(3, '0').toIntOrNull()
        if (easting1 == null || easting2 == null) {
            showError(context.getString(R.string.coordinates_eastingnotzone))
            return true
        }

        val northing1 = split2[1].padStart(3, '0').toIntOrNull()
        val northing2 = split2[2].padStart(3, '0').toIntOrNull()
        if (northing1 == null || northing2 == null) {
            showError(context.getString(R.string.coordinates_northingnotzone))
            return true
        }

        // The parsed ints go back as strings, so leading zeros are dropped ("005" goes in as "5").
        // A null result from the converter marks the coordinate invalid.
        val swissKoodinaatit = CoordinateConverter.parseSwissGrid(
            easting1.toString(),
            easting2.toString(),
            northing1.toString(),
            northing2.toString()
        )

        if (swissKoodinaatit == null) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        return false
    }

    /**
     * Builds a point only for this row's type and returns null otherwise. Unlike validation, the
     * groups reach parseSwissGrid unpadded.
     */
    override fun buildItem(type: String, coordinate: String): ProjCoordinate? {
        return if (this.type == type) {
            clearError()

            val split = filterAndSplit(coordinate)
            val split1 = split[0].split("'")
            val split2 = split[1].replace(CompassDirection.NORTH.format(context), "").split("'")
            val en = CoordinateConverter.parseSwissGrid(split1[1], split1[2], split2[1], split2[2])
            if (en == null) {
                null
            } else {
                // Swiss grid EPSG:2056
                CoordinateConverter.reproject(en, "EPSG:2056", "EPSG:4326")
            }
        } else {
            null
        }
    }

    /**
     * Splits on single spaces rather than on the east label. It expects the easting part first
     * with a literal trailing E and the northing part second with a literal trailing N. Example:
     * "2'600'000E 1'200'000N" gives the texts 600, 000, 200 and 000. Any string with fewer parts
     * or pieces clears the fields and collapses the row.
     */
    override fun onCoordinateChanged(coordinate: String?, interactive: Boolean) {
        val c = coordinate?.split(" ")
        if (c.isNullOrEmpty() || c.size < 2) {
            clearCoordinateFields()
            setExpanded(false)
            return
        }

        val split00 = c[0].split("'")
        val split01 = c[1].split("'")
        if (split00.size < 3 || split01.size < 3) {
            clearCoordinateFields()
            setExpanded(false)
            return
        }

        val texts = arrayOf(
            split00[1].padStart(3, '0'),
            split00[2].replace("E", "").padStart(3, '0'),
            split01[1].padStart(3, '0'),
            split01[2].replace("N", "").padStart(3, '0')
        )

        coordinateViewFirst?.let { group ->
            val count = group.childCount
            if (count > 0) {
                var index = 0
                for (i in 0 until count) {
                    val view = group.getChildAt(i)
                    if (view is CoordinateEditText) {
                        // When interactive, the values go into the hints only and the field
                        // contents stay unchanged; otherwise they replace the text.
                        if (interactive) {
                            view.hint = texts[index]
                        } else {
                            view.setText(texts[index], TextView.BufferType.EDITABLE)
                        }
                        index++
                    }
                }
            }
        }

        setExpanded(true)
    }
}
