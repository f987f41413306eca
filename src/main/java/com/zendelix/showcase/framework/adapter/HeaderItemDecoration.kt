/*
 * Reserves a fixed strip above each item that has a header and paints the title into that strip.
 * getItemOffsets pushes the item down, and onDraw then draws into the gap. Both look up the
 * position in the same map, so they agree on which items get a header.
 */
package com.zendelix.showcase.framework.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a section title above each list item whose adapter position is a key of [headers]. The map
 * is read on every pass, so the adapter can replace its headers in place.
 */
class HeaderItemDecoration(context: Context, private val headers: Map<Int, String>) : RecyclerView.ItemDecoration() {

    private val metrics = context.resources.displayMetrics
    /**
     * Converted from dp and truncated to whole pixels. For example, 36 dp at density 2.625 gives
     * 94.5, which is stored as 94.
     */
    private val headerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, metrics).toInt()
    private val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, metrics)
        color = HEADER_TEXT_COLOR
        typeface = Typeface.DEFAULT_BOLD
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (headers.containsKey(parent.getChildAdapterPosition(view))) {
            outRect.top = headerHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val title = headers[parent.getChildAdapterPosition(child)] ?: continue
            // The baseline sits above the child's top by half the space the text leaves free in
            // the strip. For example, with a 36 px strip and 14 px text it lies 11 px above the
            // item.
            val baseline = child.top - (headerHeight - paint.textSize) / 2
            c.drawText(title, parent.paddingLeft + padding, baseline, paint)
        }
    }

    private companion object {
        const val HEADER_TEXT_COLOR = 0xFF757575.toInt()
    }
}
