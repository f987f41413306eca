/*
 * Builds a three-row entry form for a three-word address, with one word field per row, checks that
 * typed input splits into three non-empty words, and fills the fields from a stored address. The
 * init block assembles the rows through the three row helpers and hands them to the base row.
 * validateCoordinate and buildItem both strip whitespace and slashes from the combined text before
 * they work on it. onCoordinateChanged takes the opposite path: it splits an incoming "///a.b.c"
 * string and writes each word into the fields, as text or as hints.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem

class What3WordsInputView(context: Context) : CoordinatesEntryRow(context) {

    /**
     * Used as the label of the first row and as the prefix that onCoordinateChanged cuts off
     * before it splits the words.
     */
    private val separator = "///"

    init {
        setTitle(CoordinatesItem.Type.W3W)

        // The order of the rows sets the order of the words, which onCoordinateChanged relies on
        // when it hands out words by a running index.
        setCoordinatesViews(
            getFirstLineViews(),
            getSecondLineViews(),
            getThirdLineViews()
        )
    }

    /* * * * *
     *
     * Helpers
     */

    private fun getFirstLineViews(): MutableList<View> {
        // The first row holds the "///" label, a spacer and the first word field.
        val views = mutableListOf<View>()
        views.add(createTextView(separator))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            setConfiguration(
                CoordinateEditText.Config(
                    "^.*$".toRegex(),
                    45,
                    "limp",
                    filter = letterInputFilter,
                    listener = this@What3WordsInputView
                )
            )
        })
        return views
    }

    /**
     * Unlike the first row, the second and third rows start with a "//" label that passes true,
     * then a "." label before the spacer and field.
     */
    private fun getSecondLineViews(): MutableList<View> {
        val views = mutableListOf<View>()
        views.add(createTextView("//", true))
        views.add(createTextView("."))
        views.add(spacerView)
        views.add(CoordinateEditText(context).apply {
            setConfiguration(
                CoordinateEditText.Config(
                    "^.*$".toRegex(),
                    45,
                    "reserve",
                    filter = letterInputFilter,
                    listener = this@What3WordsInputView
                )
            )
        })
        return views
    }

    private fun getThirdLineViews(): MutableList<View> {
        val views = mutableListOf<View>()
        views.add(createTextView("//", true))
        views.add(createTextView("."))
        views.add(spacerView)
        // The third row is the only one that sets its input type to plain text in its config.
        views.add(CoordinateEditText(context).apply {
            setConfiguration(
                CoordinateEditText.Config(
                    "^.*$".toRegex(),
                    45,
                    "skews",
                    inputType = InputType.TYPE_CLASS_TEXT,
                    filter = letterInputFilter,
                    listener = this@What3WordsInputView
                )
            )
        })
        return views
    }

    /* * * * *
     *
     * CoordinatesEntryRow
     */

    override fun validateCoordinate(coordinate: String): Boolean {
        // Whitespace and every slash are removed, so "/// limp . reserve . skews" becomes
        // "limp.reserve.skews".
        val coordinateLocal = coordinate.filterNot { it.isWhitespace() }.replace("/", "")
        val w3wItems = coordinateLocal.split(".")
        // Any count other than three fails here. "a.b" gives 2 parts and "a.b.c.d" gives 4, and an
        // empty input gives one empty part.
        if (w3wItems.isNullOrEmpty() || w3wItems.size != 3) {
            // 1st sanity check failed, this is no What3Words coordinate, just mark it invalid
            val errorMsg = context.getString(R.string.coordinates_invalidcoordinate)
            showError(errorMsg)
            // Every failing branch shows an error and returns true, and false is returned only
            // when all the checks pass.
            return true
        } else if (w3wItems[0].isEmpty()) {
            // Input such as ".reserve.skews" reaches this branch because its first part is empty.
            val errorMsg = context.getString(R.string.coordinates_missingfirstword)
            showError(errorMsg)
            return true
        } else if (w3wItems[1].substringAfter("//.").isEmpty()) {
            val errorMsg = context.getString(R.string.coordinates_missingsecondword)
            showError(errorMsg)
            return true
        } else if (w3wItems[2].substringAfter("//.").isEmpty()) {
            val errorMsg = context.getString(R.string.coordinates_missingthirdword)
            showError(errorMsg)
            return true
        }

        return false
    }

    override fun buildItem(type: String, coordinate: String): org.locationtech.proj4j.ProjCoordinate? {
        // Calls for another coordinate type are ignored, and nothing is cleared or sent.
        if (this.type != type) {
            return null
        }

        clearError()

        val coordinateLocal = coordinate.filterNot { it.isWhitespace() }.replace("/", "")
        // The listener gets the compacted "a.b.c" form. The method returns null on every path, so
        // it yields no projected coordinate.
        listener?.onBuddySelected(coordinateLocal)

        return null
    }

    override fun onCoordinateChanged(coordinate: String?, asHint: Boolean) {
        // A null or empty value clears the fields and collapses the row instead of filling them.
        if (coordinate.isNullOrEmpty()) {
            clearCoordinateFields()
            setExpanded(false)
            return
        }

        // "///limp.reserve.skews" gives [limp, reserve, skews]. Without the prefix, substringAfter
        // keeps the whole string.
        val triplets = coordinate.substringAfter(separator).split('.')
        // Fewer than three parts resets the row. Extra parts are accepted, but only the first
        // three are used.
        if (triplets.isNullOrEmpty() || triplets.size < 3) {
            clearCoordinateFields()
            setExpanded(false)
            return
        }

        // The index is shared across all rows, so each CoordinateEditText in row order takes the
        // next word. If a row view is null, it is skipped, and the words after it move up.
        var index = 0
        arrayOf(
            coordinateViewFirst,
            coordinateViewSecond,
            coordinateViewThird
        ).filterNotNull().forEach { vg ->
            for (i in 0 until vg.childCount) {
                val tv = vg.getChildAt(i)
                if (tv is CoordinateEditText) {
                    // With asHint the word only shows as a hint and the field text is left as it
                    // was. Otherwise it becomes editable text.
                    if (asHint) {
                        tv.hint = triplets[index++]
                    } else {
                        tv.setText(triplets[index++], TextView.BufferType.EDITABLE)
                    }
                }
            }
        }
    }
}
