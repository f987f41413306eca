/*
 * Draws the span's text at a scaled size inside a filled rounded rectangle, with an optional
 * stroked border and an optional leading dot. getSize scales the paint's text size by relativeSize
 * and measures the text into the shared textBounds. It also sets dotSize and dotGap. draw reuses
 * those stored values, so it depends on getSize having run first for the same text. Text size,
 * alignment and color are put back before draw returns.
 */
package com.zendelix.showcase.framework.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * Adds a rounded badge behind the span, optionally with a dot and a border.
 */
class RoundedBadgeSpan : ReplacementSpan {

    private var textBounds: Rect? = null
    private var backgroundColor = 0
    private var foregroundColor = 0
    private var relativeSize = 0f
    private var horizontalPadding = 0f
    private var verticalPadding = 0f
    private var borderRadius = 0f
    private var dotSize = 0f
    private var dotGap = 0f
    /**
     * A value of -1 turns the dot or border off; a borderWidth of -1 keeps whatever stroke width
     * the paint already has.
     */
    private var dotColor = -1
    private var borderColor = -1
    private var borderWidth = -1f

    constructor(backgroundColor: Int, foregroundColor: Int, relativeSize: Float, horizontalPadding: Float, verticalPadding: Float, borderRadius: Float, dotColor: Int, borderColor: Int, borderWidth: Float) {
        init(
            backgroundColor, foregroundColor, relativeSize, horizontalPadding, verticalPadding, borderRadius,
            dotColor, borderColor, borderWidth
        )
    }

    private fun init(backgroundColor: Int, foregroundColor: Int, relativeSize: Float, horizontalPadding: Float, verticalPadding: Float, borderRadius: Float, dotColor: Int, borderColor: Int, borderWidth: Float) {
        this.backgroundColor = backgroundColor
        this.foregroundColor = foregroundColor
        this.relativeSize = relativeSize
        textBounds = Rect()
        this.horizontalPadding = horizontalPadding
        this.verticalPadding = verticalPadding
        this.borderRadius = borderRadius
        this.dotColor = dotColor
        this.borderColor = borderColor
        this.borderWidth = borderWidth
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val currentSize = paint.textSize

        val size = currentSize * relativeSize
        // Example: paint size 40 with relativeSize 0.5 gives size 20, dotSize 12 and dotGap 18, so
        // the returned width is the text width + 2 × horizontalPadding + 18.
        dotSize = if (dotColor != -1) size * .6f else 0f
        dotGap = (dotSize * 1.5).toFloat()
        paint.textSize = size
        paint.getTextBounds(text.toString(), start, end, textBounds)
        // The caller's size is restored so the surrounding text is not measured or drawn at the
        // scaled size.
        paint.textSize = currentSize
        return textBounds?.let { bounds -> (bounds.width() + horizontalPadding * 2 + dotGap).roundToInt() } ?: 0
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val saveTextSize = paint.textSize
        val currentSize = paint.textSize * relativeSize
        val saveAlign = paint.textAlign
        val saveColor = paint.color
        paint.color = backgroundColor
        // The container is centred on midY and uses the paint's unscaled text size, so its height
        // is textSize + verticalPadding.
        val midY = top + ((bottom - top) / 2f).roundToInt()
        val textBounds = textBounds ?: return

        // Draw the span container
        val rect = RectF(
            x,
            midY - (paint.textSize - verticalPadding) / 2f - verticalPadding,
            x + textBounds.width() + horizontalPadding * 2 + dotGap,
            midY + (paint.textSize - verticalPadding) / 2f + verticalPadding
        )
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint)

        // Draw border
        if (borderColor != -1) {
            if (borderWidth != -1f) {
                paint.strokeWidth = borderWidth
            }
            paint.style = Paint.Style.STROKE
            paint.color = borderColor
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint)
            paint.color = backgroundColor
            // FILL is restored so the dot and text that follow are filled and not stroked.
            paint.style = Paint.Style.FILL
        }
        if (dotColor != -1) {
            paint.color = dotColor
            // The circle's centre sits dotSize / 2 above the text baseline used below, so its
            // bottom edge rests on that baseline.
            canvas.drawCircle(
                x + verticalPadding + dotSize / 2f,
                midY + currentSize / 2f - verticalPadding / 2f - dotSize / 2f,
                dotSize / 2f,
                paint
            )
        }
        paint.textSize = currentSize
        // With CENTER alignment the x passed below is the text's midpoint, shifted right past the
        // padding and the dot gap.
        paint.textAlign = Paint.Align.CENTER
        paint.color = foregroundColor

        // Draw text
        canvas.drawText(
            text.subSequence(start, end).toString(),
            x + textBounds.width() / 2f + horizontalPadding + dotGap,
            midY + currentSize / 2f - verticalPadding / 2f,
            paint
        )
        paint.textSize = saveTextSize
        paint.textAlign = saveAlign
        paint.color = saveColor
    }

    companion object {

    }
}
