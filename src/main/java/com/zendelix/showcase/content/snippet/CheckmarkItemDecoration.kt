/*
 * Draws a highlight over list rows whose snippet id is in the given array: a rectangle in the
 * overlay colour covering the row, plus a check icon tinted with the checkmark colour. Each pass
 * of onDraw goes through the children currently attached to the RecyclerView. It maps each one to
 * its item through OoiSnippetAdapter. A single Paint is shared by both draws, so its colour and
 * colour filter are switched before each draw and reset afterwards.
 */
package com.zendelix.showcase.content.snippet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R

class CheckmarkItemDecoration(
    context: Context,
    private val snippetIdsWithCheckmarkOverlay: Array<String>
) : RecyclerView.ItemDecoration() {
    /**
     * Decoded once when the decoration is built and reused for every row on every frame.
     */
    private val checkMarkBitmap: Bitmap = BitmapFactory.decodeResource(
        context.resources, R.drawable.ic_checked_round
    )

    private val overlayColor = ContextCompat.getColor(context, R.color.oa_white_half_transparent)
    private val checkmarkColor = ContextCompat.getColor(context, R.color.progress_button_color_one)

    private val paint = Paint().apply {
        isAntiAlias = true
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        // Nothing is drawn when the adapter is unset or is not an OoiSnippetAdapter.
        val adapter = parent.adapter as? OoiSnippetAdapter ?: return

        // Only attached children are visited, so only rows on screen are checked, each with a
        // linear search of the id array.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildViewHolder(child).adapterPosition
            val snippet = adapter.getItem(adapterPosition)

            if (snippet != null && snippetIdsWithCheckmarkOverlay.contains(snippet.id)) {
                paint.color = overlayColor
                c.drawRect(
                    child.left.toFloat(),
                    child.top.toFloat(),
                    child.right.toFloat(),
                    child.bottom.toFloat(),
                    paint
                )
                paint.color = checkmarkColor

                // A LightingColorFilter with add 0 multiplies each pixel's RGB by the checkmark
                // colour, so a white icon comes out in that colour.
                paint.colorFilter = LightingColorFilter(checkmarkColor, 0)

                // The icon's right edge sits at the child's horizontal midpoint and it is
                // centred vertically; for a child from 0 to 400 wide and a 40 px bitmap, left is
                // 160.
                c.drawBitmap(
                    checkMarkBitmap,
                    (child.left + child.right).toFloat() / 2 - checkMarkBitmap.width,
                    (child.top + (child.bottom - child.top) / 2 - checkMarkBitmap.height / 2).toFloat(),
                    paint
                )
                // Cleared so the next row's rectangle is drawn without the tint.
                paint.colorFilter = null
            }
        }
    }
}
