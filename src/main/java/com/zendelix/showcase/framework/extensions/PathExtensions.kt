/*
 * Appends to an Android Path a curve through the points in order. Each control point is offset
 * from a segment endpoint along half the difference of that point's neighbours, scaled by tension.
 * The first and last segments use the segment's own direction instead.
 */
package com.zendelix.showcase.framework.extensions

import android.graphics.Path
import android.graphics.PointF

// Draws a cubic curve through the points; a segment falls back to a straight line
// when one of its control points lies outside [minY, maxY].
fun Path.addSmoothCurve(
    interpolationPoints: List<PointF>,
    maxY: Float? = null,
    minY: Float? = null,
    tension: Float = (1/3f)
) {
    // A single point only moves the pen and draws nothing.
    if (interpolationPoints.isEmpty()) {
        return
    }

    this.moveTo(interpolationPoints[0].x, interpolationPoints[0].y)

    // n points give n - 1 segments.
    for (i in 0 until (interpolationPoints.size - 1)) {
        val point0: PointF = interpolationPoints[i]
        val point1: PointF = interpolationPoints[(i + 1) % interpolationPoints.size]
        // The wrap-around indices never change the result: pointIMinus1 is read only when i > 0,
        // and point2 only when i < size - 2.
        val point0Index = if (i == 0) interpolationPoints.size - 1 else i - 1
        val pointIMinus1: PointF = interpolationPoints[point0Index]

        val point2: PointF = interpolationPoints[(i + 2) % interpolationPoints.size]

        var firstControlPoint: PointF
        // For the first segment, with tension 1/3, p0=(0,0) and p1=(3,6), the control point is
        // (0.5,1).
        if (i > 0) {
            val dx = ((point1.x - pointIMinus1.x) / 2)
            val dy = ((point1.y - pointIMinus1.y) / 2)
            val x = point0.x + dx * tension
            val y = point0.y + dy * tension
            firstControlPoint = PointF(x, y)
        } else {
            val dx = ((point1.x - point0.x) / 2)
            val dy = ((point1.y - point0.y) / 2)
            val x = point0.x + dx * tension
            val y = point0.y + dy * tension
            firstControlPoint = PointF(x, y)
        }

        // Only the control points are checked against the bounds; a straight line still ends at
        // point1, so the path stays continuous.
        if (maxY != null && firstControlPoint.y > maxY) {
            this.lineTo(point1.x, point1.y)
            continue
        } else if (minY != null && firstControlPoint.y < minY) {
            this.lineTo(point1.x, point1.y)
            continue
        }

        var secondControlPoint: PointF
        // The last segment has no point after point1, so it reuses the point0-to-point1 direction.
        if (i < interpolationPoints.size - 2) {
            val dx = ((point2.x - point0.x) / 2)
            val dy = ((point2.y - point0.y) / 2)
            val x = point1.x - dx * tension
            val y = point1.y - dy * tension
            secondControlPoint = PointF(x, y)
        } else {
            val dx = ((point1.x - point0.x) / 2)
            val dy = ((point1.y - point0.y) / 2)
            val x = point1.x - dx * tension
            val y = point1.y - dy * tension
            secondControlPoint = PointF(x, y)
        }

        if (maxY != null && secondControlPoint.y > maxY) {
            this.lineTo(point1.x, point1.y)
            continue
        } else if (minY != null && secondControlPoint.y < minY) {
            this.lineTo(point1.x, point1.y)
            continue
        }

        // Reached only when both control points lie within the given bounds.
        this.cubicTo(firstControlPoint.x, firstControlPoint.y, secondControlPoint.x, secondControlPoint.y, point1.x, point1.y)
    }
}
