package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.extensions.copyToClipboard

/**
 * Lists the coordinates of a place, one row each (the coordinate system and its value). A tap on a
 * row copies the value. With labels shown, the rows carry the system's name and a "Coordinates"
 * header stands above them; [addRow] puts a labelled text row before or after the coordinates.
 */
class CoordinatesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val header = TextView(context).apply {
        setText(R.string.coordinates)
        setTypeface(typeface, Typeface.BOLD)
        visibility = View.GONE
    }
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }
    private val divider = DividerView(context, false, false).apply { visibility = View.GONE }

    private var showTitles = false
    private var items: List<CoordinatesItem> = emptyList()
    private var fragment: Fragment? = null

    init {
        orientation = VERTICAL
        val padding = DisplayUtils.dpToPixelSize(context, 16f)
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(divider)
        addView(header)
        addView(rows)
    }

    fun setShowLabels(showTitles: Boolean, showHeader: Boolean) {
        this.showTitles = showTitles
        header.visibility = if (showHeader) View.VISIBLE else View.GONE
        bindRows()
    }

    fun setShowDividerLine(show: Boolean) {
        divider.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setCoordinates(items: List<CoordinatesItem>?, fragment: Fragment) = setItems(items.orEmpty(), fragment)

    fun setItems(items: List<CoordinatesItem>, fragment: Fragment) {
        this.items = items
        this.fragment = fragment
        bindRows()
    }

    /** Adds a row with a bold label above its text, before the coordinates when [top] is true. */
    fun addRow(@StringRes label: Int, text: String?, top: Boolean) {
        val row = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(TextView(context).apply {
                setText(label)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply { this.text = text })
        }
        addView(row, if (top) 0 else childCount)
    }

    private fun bindRows() {
        rows.removeAllViews()
        for (item in items) {
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            if (showTitles) {
                row.addView(TextView(context).apply { text = item.title }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            row.addView(TextView(context).apply {
                text = item.value
                gravity = if (showTitles) Gravity.END else Gravity.START
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.setOnClickListener { item.value?.copyToClipboard(fragment?.context ?: context) }
            rows.addView(row)
        }
    }
}
