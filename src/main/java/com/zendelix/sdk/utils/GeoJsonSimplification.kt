/*
 * Thins a list of locations by dropping points that lie within a tolerance of the line kept
 * through their neighbours. The tolerance in meters is turned into degrees at the first point's
 * latitude. All distances are then squared plane distances on raw latitude and longitude. By
 * default a cheap radial-distance pass removes close neighbours before the recursive
 * Douglas-Peucker pass, while highQuality runs only the Douglas-Peucker pass.
 */
package com.zendelix.sdk.utils

import android.graphics.PointF
import com.zendelix.sdk.objects.ApiLocation
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos

internal object GeoJsonSimplification {

    @JvmOverloads
    @JvmStatic
    fun simplify(points: List<ApiLocation>, toleranceInMeters: Double = 1.0, highQuality: Boolean = false): List<ApiLocation> {
        if (points.size <= 2) {
            return points
        }

        // Convert the tolerance from meters to degrees (about 111 km per degree)
        val latitudeFactor = cos(points.first().latitude * PI / 180.0)
        // For 1 m at latitude 60 the cosine is 0.5, which gives 1 / 55500, about 0.000018 degrees.
        val tolerance = (toleranceInMeters / (latitudeFactor * 111.0 * 1000.0)).toFloat()

        val sqTolerance = tolerance * tolerance

        return if (highQuality) {
            simplifyDouglasPeucker(points, sqTolerance)
        } else {
            simplifyDouglasPeucker(simplifyRadialDistance(points, sqTolerance), sqTolerance)
        }
    }

    /**
     * Keeps a point only when it is farther than the tolerance from the last kept point, then
     * appends the final input point unless it was just kept, so both ends survive.
     */
    private fun simplifyRadialDistance(points: List<ApiLocation>, sqTolerance: Float): List<ApiLocation> {
        var prevPoint = points.firstOrNull() ?: return points

        val newPoints = mutableListOf(prevPoint)

        var point = points[1]

        for (i in 1 until points.size) {
            point = points[i]

            if (getSqDist(point, prevPoint) > sqTolerance) {
                newPoints.add(point)
                prevPoint = point
            }
        }

        if (prevPoint != point) {
            newPoints.add(point)
        }

        return newPoints
    }

    private fun simplifyDouglasPeucker(points: List<ApiLocation>, sqTolerance: Float): List<ApiLocation> {
        val firstPoint = points.firstOrNull() ?: return points
        val last = points.size - 1

        val simplified = mutableListOf(firstPoint)
        simplifyDPStep(points, 0, last, sqTolerance, simplified)
        simplified.add(points[last])

        return simplified
    }

    /**
     * Finds the interior point farthest from the segment between first and last. If that point
     * lies beyond the tolerance, this recurses on the left part, adds the point, then recurses on
     * the right part, so simplified stays in input order.
     */
    private fun simplifyDPStep(points: List<ApiLocation>, first: Int, last: Int, sqTolerance: Float, simplified: MutableList<ApiLocation>) {
        if (last - first <= 1) {
            return
        }

        var maxSqDist = sqTolerance
        var index = 0

        for (i in (first + 1) until last) {
            val sqDist = getSQSegDist(points[i], points[first], points[last])

            if (sqDist > maxSqDist) {
                index = i
                maxSqDist = sqDist
            }
        }

        if (maxSqDist > sqTolerance) {
            if (index - first > 1) {
                simplifyDPStep(points, first, index, sqTolerance, simplified)
            }
            simplified.add(points[index])
            if (last - index > 1) {
                simplifyDPStep(points, index, last, sqTolerance, simplified)
            }
        }
    }

    // Segment distance

    private fun getSQSegDist(p: ApiLocation, p1: ApiLocation, p2: ApiLocation): Float {
        // Uses latitude as x and longitude as y, and projects the point onto the segment with t
        // clamped to 0..1. For start (0,0), end (2,0) and point (1,1), t is 0.5, the nearest point
        // is (1,0) and the result is 1.
        val point = PointF(p.latitude.toFloat(), p.longitude.toFloat())
        val start = PointF(p1.latitude.toFloat(), p1.longitude.toFloat())
        val end = PointF(p2.latitude.toFloat(), p2.longitude.toFloat())

        var x = start.x
        var y = start.y
        var dx = end.x - x
        var dy = end.y - y

        // A segment of zero length leaves the nearest point at its start.
        if (dx != 0.0f || dy != 0.0f) {
            val t = ((point.x - x) * dx + (point.y - y) * dy) / (dx * dx + dy * dy)

            if (t > 1) {
                x = end.x
                y = end.y
            } else if (t > 0) {
                x += dx * t
                y += dy * t
            }
        }

        dx = point.x - x
        dy = point.y - y

        return dx * dx + dy * dy
    }

    // Square distance

    private fun getSqDist(pointA: ApiLocation, pointB: ApiLocation): Float {
        val dx = pointA.latitude.toFloat() - pointB.latitude.toFloat()
        val dy = pointA.longitude.toFloat() - pointB.longitude.toFloat()

        return dx * dx + dy * dy
    }
}
