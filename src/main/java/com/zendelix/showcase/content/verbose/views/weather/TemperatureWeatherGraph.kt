/*
 * Draws a temperature chart as a custom view: a horizontal grid with degree labels, column labels
 * along the bottom, and smoothed curves of highs (and, for multi-day data, lows) over a
 * translucent fill. Each setData overload picks the mode, converts the extreme temperatures to
 * display units and calls computeAxisScale, which sets the row count, degrees per row and a padded
 * top value. requestLayout then makes onMeasure size the height from those rows and derive a
 * column width. draw reads the same shared fields (minTemp, gridSteps, degreesPerRow, rowHeight,
 * margins) to place grid lines, labels and points, mirroring x positions when the right-to-left
 * resource flag is set.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zendelix.format.AngleFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.format.TemperatureFormatter
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.extensions.addSmoothCurve

import java.util.ArrayList
import java.util.TimeZone

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Measures its own height but takes its width from super.onMeasure; plotted x positions come from
 * the screen width minus the margins, not from the view's width.
 */
class TemperatureWeatherGraph constructor(context: Context, attrs: AttributeSet) :
    ViewGroup(context, attrs) {

    /**
     * True after setData(Day) and false after setData(WeatherForecast); onMeasure and draw branch
     * on it to read either periods or days.
     */
    private var isSingleDay = false
    /**
     * Number of grid rows below the unit row, set by computeAxisScale; zero until data arrives.
     */
    private var gridSteps = 0
    private var temperatureSpan = 0
    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null

    private val rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

    /**
     * Horizontal step between plotted columns; stays NaN until onMeasure runs, and draw recomputes
     * it in single-day mode.
     */
    private var columnWidth = Float.NaN
    private var rowHeight = Float.NaN
    /**
     * Degrees covered by one grid row, at least 1 once computeAxisScale has run.
     */
    private var degreesPerRow = 1
    /**
     * Lowest low in the forecast's own units, taken before conversion by temperatureScale.
     */
    private var minLow = Int.MAX_VALUE
    /**
     * Extremes in display units after temperatureScale conversion. The sentinel start values let
     * the first min or max comparison take the data value, and computeAxisScale treats them as out
     * of range.
     */
    private var minTemp = Int.MAX_VALUE
    private var maxTemp = Int.MIN_VALUE

    private val labelPaint: Paint
    private val gridPaint: Paint
    private val linePaint: Paint
    private val belowZeroPaint: Paint
    private val betweenPaint: Paint

    /**
     * Scratch rectangle shared by every text measurement; after each getTextBounds call it holds
     * the size of the last string measured, which later code reads.
     */
    private val textBounds = Rect()

    /**
     * Space kept at each side of the plot; onMeasure reassigns endMargin to 38dp, and draw uses
     * that value.
     */
    private var startMargin = 0f
    private var endMargin = 0f
    private var topPadding = 0f
    private var bottomPadding = 0f
    private var graphWidth = 0f

    private val temperatureScale: TemperatureFormatter
    private val labelFormatter: AngleFormatter
    private val timeFormatter: DateFormatter

    init {
        setBackgroundResource(R.color.oa_white)

        labelPaint = Paint().apply {
            color = Color.GRAY
            textSize = DisplayUtils.dpToPx(context, 13f)
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }

        gridPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.oa_gray_e7)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 0.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
        }

        linePaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_graph_temperature_high)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        belowZeroPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        // No style is set, so this paint keeps Paint's default fill style and paints the area
        // under or between the curves at reduced opacity.
        betweenPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_between)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            alpha = 75
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        // Measures one capital letter to get the label text height used for the bottom padding.
        labelPaint.getTextBounds("T", 0, 1, textBounds)

        startMargin = DisplayUtils.dpToPx(context, 35f)
        endMargin = DisplayUtils.dpToPx(context, 20f)

        topPadding = DisplayUtils.dpToPx(context, 10f)
        // Room below the grid for one label row: its text height plus gaps of 6dp and 16dp.
        bottomPadding = (textBounds.height() + DisplayUtils.dpToPixelSize(context, 6f) +
                DisplayUtils.dpToPixelSize(context, 16f)).toFloat()

        // Follows the screen width rather than the view width; onMeasure recomputes it on every
        // pass.
        graphWidth = ScreenSize.fromContext(context).width - startMargin - endMargin

        val formatterFactory = FormatterFactory.FACTORY.create(context)
        temperatureScale = formatterFactory.createTemperatureFormatter()
        labelFormatter = formatterFactory.createAngleFormatter()
        timeFormatter = formatterFactory.createDateFormatter()

        rowHeight = DisplayUtils.dpToPx(context, 25f)
    }

    /**
     * Folds each day's high and low into maxTemp, minTemp and minLow, starting from the values
     * already held, then rescales the axis and asks for a new measure pass. An empty day list
     * leaves the sentinels in place, so computeAxisScale returns without changing the axis.
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        this.isSingleDay = false
        forecast.days.forEach { day ->
            maxTemp = max(temperatureScale.setTemperature(day.forecast.temperature.high).getValue().toInt(), maxTemp)
            minTemp = min(temperatureScale.setTemperature(day.forecast.temperature.low).getValue().toInt(), minTemp)
            minLow = min(day.forecast.temperature.low, minLow)
        }

        computeAxisScale()
        requestLayout()
    }

    /**
     * Single-day mode takes the scale extremes only from this day's summary high and low,
     * replacing earlier values; onMeasure and draw read the periods later.
     */
    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        this.isSingleDay = true

        val minTemperature = temperatureScale.setTemperature(currentDay.forecast.temperature.low).getValue().toInt()
        val maxTemperature = temperatureScale.setTemperature(currentDay.forecast.temperature.high).getValue().toInt()

        minTemp = minTemperature
        maxTemp = maxTemperature

        computeAxisScale()
        requestLayout()
    }

    /**
     * No child views are placed; everything is painted in draw.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Height covers the top padding, gridSteps + 1 rows and the bottom padding; gridSteps 7
        // with 25dp rows gives 10dp + 200dp + bottomPadding.
        var height = (topPadding + ((gridSteps + 1) * rowHeight) + bottomPadding).roundToInt()

        graphWidth = ScreenSize.fromContext(context).width - startMargin - endMargin

        if (isSingleDay) {
            // Without data the method returns after super.onMeasure, keeping the size that call
            // set.
            val day = currentDay ?: return
            val periods = day.periods ?: return
            // One column per gap, so n periods span graphWidth in n - 1 steps; draw replaces this
            // width in single-day mode.
            columnWidth = graphWidth / (periods.size - 1)

            if (periods.size > 0) {
                // Adds the height of the first period's begin string so the column labels fit
                // under the grid.
                labelPaint.getTextBounds(periods[0].begin, 0, periods[0].begin.length, textBounds)
                height += textBounds.height()
            }
        } else {
            val fc = forecast ?: return
            val days = fc.days ?: return
            columnWidth = graphWidth / (days.size - 1)

            if (days.size > 0) {
                labelPaint.getTextBounds(
                    days[0].weekdayShort,
                    0,
                    days[0].weekdayShort.length,
                    textBounds
                )
                height += textBounds.height()
            }
        }

        // From here on, left-to-right layouts start the grid at x = 38dp, because draw uses
        // endMargin as leftMargin.
        endMargin = DisplayUtils.dpToPixelSize(context, 38f).toFloat()
        setMeasuredDimension(measuredWidth, height)
    }

    /**
     * A value v in display units maps to y = topPadding + rowHeight * (gridSteps + 1) - (v -
     * (minTemp - 1)) / degreesPerRow * rowHeight, so minTemp - 1 lands on the bottom grid line and
     * each row adds degreesPerRow.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        // Reset because the column labels below switch the alignment to CENTER, and an early
        // return can leave it that way.
        labelPaint.textAlign = Paint.Align.RIGHT

        // needed for RTL support
        val rightMargin = if (rightToLeft) {
            // In left-to-right mode the grid runs from endMargin to the screen width minus
            // startMargin; right-to-left swaps the ends, and columns then step leftward from
            // leftMargin.
            startMargin
        } else {
            ScreenSize.fromContext(context).width - startMargin
        }

        // needed for RTL support
        val leftMargin = if (rightToLeft) {
            ScreenSize.fromContext(context).width - endMargin
        } else {
            endMargin
        }

        var minimumLeftLabelX = Float.MAX_VALUE
        var textHeight = 0f
        var h: Int
        var s: String

        // Row 0 holds only the bold unit label; rows 1 to gridSteps get a line and a degree label,
        // and row gridSteps + 1 gets the bottom line without a label.
        for (i in 0..gridSteps + 1) {

            if (i > 0) {
                canvas?.drawLine(
                    leftMargin,
                    topPadding + rowHeight * i,
                    rightMargin,
                    topPadding + rowHeight * i,
                    gridPaint
                )
            }

            // Ends as rowHeight * gridSteps, the distance from the first grid line to the bottom
            // line, which sets vertical line lengths and the label baseline.
            textHeight = Math.max(rowHeight * (i - 1), textHeight)

            if (i < gridSteps + 1) {

                s = if (i == 0) {
                    temperatureScale.formatUnitOnly()
                } else {
                    // Values fall by degreesPerRow per row so each label matches its line. With
                    // minTemp 3, degreesPerRow 3 and gridSteps 7, row 1 reads 23 and row 7 reads
                    // 5; the unlabelled bottom line stands for 2.
                    labelFormatter.withAngleInt(minTemp - 1 + ((gridSteps - i + 1) * degreesPerRow)).formatDefault()
                }

                labelPaint.getTextBounds(s, 0, s.length, textBounds)

                h = textBounds.height()

                // needed for RTL support
                val textXLeft = if (rightToLeft) {
                    // Labels are right-aligned, so in left-to-right mode they end 6dp before the
                    // grid; in right-to-left mode the anchor moves past the grid end by 6dp plus
                    // the text width.
                    leftMargin + DisplayUtils.dpToPixelSize(context, 6f) + textBounds.width()
                } else {
                    leftMargin + DisplayUtils.dpToPixelSize(context, 6f) * -1
                }

                val textXRight = if (rightToLeft) {
                    textXLeft + textBounds.width()
                } else {
                    textXLeft - textBounds.width()
                }

                if (textXRight < minimumLeftLabelX) {
                    minimumLeftLabelX = textXRight
                }

                labelPaint.isFakeBoldText = i == 0

                // Adding half the text height to the baseline centres the label on its grid line.
                canvas?.drawText(s, textXLeft, topPadding + rowHeight * i + h / 2f, labelPaint)
            }
        }

        // textBounds still holds the last degree label, so column labels sit one text height plus
        // 6dp below the bottom grid line.
        val dayHeadRowTop = topPadding + textHeight + textBounds.height()
        val dayHeadRowBottom = dayHeadRowTop + DisplayUtils.dpToPx(context, 6f) + rowHeight

        val highPath = Path()
        val lowPath = Path()
        val fillPath = Path()

        labelPaint.textAlign = Paint.Align.CENTER
        val temperatureHigh = ArrayList<PointF>()
        val temperatureLow = ArrayList<PointF>()


        if (isSingleDay) {
            val day = currentDay
            val periods = day?.periods ?: return

            val firstPeriod = periods.firstOrNull()
            val secondPeriod = periods.getOrNull(1)
            val lastPeriod = periods.lastOrNull()
            val preLastPeriod = periods.getOrNull(periods.lastIndex - 1)

            // Counts the list ends whose two neighbouring periods give different formatDateTime()
            // strings for their begin values: 0, 1 or 2.
            var daysSplitCount = 0

            if (lastPeriod != null && preLastPeriod != null) {
                val lastDate = timeFormatter.parseDate(lastPeriod.begin)
                val preLastDate = timeFormatter.parseDate(preLastPeriod.begin)
                if (lastDate.formatDateTime() != preLastDate.formatDateTime()) {
                    daysSplitCount++
                }
            }

            if (firstPeriod != null && secondPeriod != null) {
                val firstDate = timeFormatter.parseDate(firstPeriod.begin)
                val secondDate = timeFormatter.parseDate(secondPeriod.begin)
                if (firstDate.formatDateTime() != secondDate.formatDateTime()) {
                    daysSplitCount++
                }
            }

            // Each split end shares a column with its neighbour, so the width divides by fewer
            // columns; 8 periods with both ends split give 6 columns.
            columnWidth = graphWidth / (periods.size - daysSplitCount)
            var firstTwoPeriodsSameDate = false

            periods.forEachIndexed { index, period ->

                var drawDayLabelFlag = true

                var compareAverageFlag = false

                // column the period is drawn in
                var columnIndex = index

                // The first period becomes an averaged point only when its begin string differs
                // from the second's; when they match, all labels use begin times instead of end
                // times.
                if (index == 0) {
                    periods.getOrNull(1)?.let { secondPeriod ->
                        val isTheSecondPeriodASameDate =
                            timeFormatter.parseDate(period.begin).formatDateTime() ==
                                    timeFormatter.parseDate(secondPeriod.begin).formatDateTime()
                        if (isTheSecondPeriodASameDate) {
                            firstTwoPeriodsSameDate = true
                        }
                        compareAverageFlag = !isTheSecondPeriodASameDate
                    }
                } else if (index == periods.size - 1) {
                    periods.getOrNull(periods.lastIndex - 1)?.let { preLastPeriod ->
                        val lastPeriodDate = timeFormatter.parseDate(period.begin).formatDateTime()
                        val prevLastPeriodDate = timeFormatter.parseDate(preLastPeriod.begin).formatDateTime()
                        // A split last period becomes an averaged point; when both ends split it
                        // also moves back one column and gets no label.
                        if (lastPeriodDate != prevLastPeriodDate) {
                            columnIndex = index - if (daysSplitCount == 2) 1 else 0
                            drawDayLabelFlag = daysSplitCount != 2
                            compareAverageFlag = true
                        }
                    }
                }

                val finalX = if (rightToLeft) {
                    leftMargin - columnWidth * (columnIndex.toFloat())
                } else {
                    leftMargin + columnWidth * (columnIndex.toFloat())
                }

                if (drawDayLabelFlag) {
                    val formatter = if (firstTwoPeriodsSameDate) {
                        timeFormatter.parseDate(period.begin, TimeZone.getDefault().id)
                    } else {
                        timeFormatter.parseDate(period.end, TimeZone.getDefault().id)
                    }

                    var periodLabel = formatter.formatDateTime(1)
                    // A label of 00:00 after the third period is shown as 24:00.
                    if (index > 2 && periodLabel == "00:00") periodLabel = "24:00"

                    // Unless there are four periods or fewer, only even columns get a label, which
                    // keeps labels from crowding.
                    if (columnIndex % 2 == 0 || periods.size <= 4) {
                        canvas?.drawText(periodLabel, finalX, dayHeadRowBottom, labelPaint)
                    }
                }

                // Vertical line from the first horizontal grid line down to the bottom line.
                canvas?.drawLine(finalX, topPadding + rowHeight, finalX, topPadding + textHeight + rowHeight, gridPaint)

                val xMedianPadding = columnWidth / 2f
                // Ordinary points sit half a column after their column line, or half a column
                // before it when both ends split; averaged points stay on the line. The direction
                // flips in right-to-left mode.
                val xAverage = if (!compareAverageFlag && daysSplitCount == 2) {
                    finalX - if (rightToLeft) xMedianPadding * -1 else xMedianPadding
                } else if (!compareAverageFlag) {
                    finalX + if (rightToLeft) xMedianPadding * -1 else xMedianPadding
                } else {
                    finalX
                }

                val yPoint = if (compareAverageFlag) {
                    // Averaged points take the mean of the high at columnIndex and the high one
                    // index after it (with two splits or at column 0) or one index before. Highs
                    // of 10 and 14 plot at 12 in display units.
                    val indexAfter = if (daysSplitCount == 2 || columnIndex == 0) 1 else -1
                    val indexNow = columnIndex.coerceAtLeast(0)
                    val indexBefore = (indexAfter + columnIndex).coerceAtLeast(0)
                    val ownHigh = periods[indexNow].forecast.temperature.high
                    val neighbourHigh = periods[indexBefore].forecast.temperature.high
                    val averageTemperature = (ownHigh.toDouble() + neighbourHigh) / 2.0
                    val averageTemperatureScaledDegree = temperatureScale.setTemperature(averageTemperature).getValue().toFloat()
                    topPadding + rowHeight * (gridSteps + 1) -
                            (averageTemperatureScaledDegree - (minTemp - 1)) / degreesPerRow * rowHeight
                } else {
                    val dayTemperature = period.forecast.temperature.high
                    val dayTemperatureScaledDegree = temperatureScale.setTemperature(dayTemperature).getValue().toFloat()
                    topPadding + rowHeight * (gridSteps + 1) -
                            (dayTemperatureScaledDegree - (minTemp - 1)) / degreesPerRow * rowHeight
                }

                // Reads the high of period max(0, columnIndex - 2): columns 0 to 2 read period 0,
                // and column 4 reads period 2.
                val lowIndexBefore = max(0, columnIndex - 1)
                val lowIndexBeforeTemp = if (lowIndexBefore > 0) lowIndexBefore -1 else lowIndexBefore
                val dayTemperatureLow = periods[lowIndexBeforeTemp].forecast.temperature.high
                val dayTemperatureLowScaledDegree = temperatureScale.setTemperature(dayTemperatureLow).getValue().toFloat()
                val yPointLowAverage = topPadding + rowHeight * (gridSteps + 1) -
                        (dayTemperatureLowScaledDegree - (minTemp - 1)) / degreesPerRow * rowHeight

                // Points that are not averaged take the midpoint between their own y and that
                // earlier period's y.
                if (lowIndexBefore != periods.size - 1 && !compareAverageFlag) {
                    temperatureHigh.add(PointF(xAverage, (yPoint + yPointLowAverage) / 2))
                } else {
                    temperatureHigh.add(PointF(xAverage, yPoint))
                }
            }
        } else {
            val days = forecast?.days ?: return

            // Multi-day mode plots one column per day, labelled with weekdayShort, with both the
            // high and the low point on the column line.
            days.forEachIndexed { index, day ->

                val day1 = day.weekdayShort
                val finalX = if (rightToLeft) {
                    leftMargin - columnWidth * index
                } else {
                    leftMargin + columnWidth * index
                }

                canvas?.drawText(
                    day1,
                    finalX,
                    dayHeadRowBottom,
                    labelPaint
                )
                canvas?.drawLine(finalX, topPadding + rowHeight, finalX, topPadding + textHeight + rowHeight, gridPaint)

                val dayTemperatureHigh = day.forecast.temperature.high
                val dayTemperatureHighScaledDegree = temperatureScale.setTemperature(dayTemperatureHigh).getValue().toFloat()
                val yPoint = topPadding + rowHeight * (gridSteps + 1) -
                        (dayTemperatureHighScaledDegree - (minTemp - 1)) / degreesPerRow * rowHeight

                val dayTemperatureLow = day.forecast.temperature.low
                val dayTemperatureLowScaledDegree = temperatureScale.setTemperature(dayTemperatureLow).getValue().toFloat()
                val yPointLow = topPadding + rowHeight * (gridSteps + 1) -
                        (dayTemperatureLowScaledDegree - (minTemp - 1)) / degreesPerRow * rowHeight

                // actual temperature
                temperatureHigh.add(PointF(finalX, yPoint))

                // day low temperature
                temperatureLow.add(PointF(finalX, yPointLow))
            }
        }

        // y is the bottom grid line; it is passed to addSmoothCurve and is the floor of the fill
        // when there are no low points.
        val y = textHeight + topPadding + rowHeight
        highPath.addSmoothCurve(temperatureHigh, y, 0f)
        // With lows, the fill runs along the high curve, across to the last low, back along the
        // reversed low curve and up to the first high, enclosing the band between the curves.
        if (temperatureLow.size > 0) {
            lowPath.addSmoothCurve(
                temperatureLow,
                y,
                0f
            )
            fillPath.addSmoothCurve(temperatureHigh, y, 0f)
            fillPath.lineTo(temperatureLow.last().x, temperatureLow.last().y)
            fillPath.addSmoothCurve(temperatureLow.reversed(), y, 0f)
            fillPath.lineTo(temperatureHigh.first().x, temperatureHigh.first().y)
        } else if (temperatureHigh.isNotEmpty()) {
            fillPath.addSmoothCurve(
                temperatureHigh,
                y,
                0f
            )
            fillPath.lineTo(temperatureHigh.last().x, y)
            fillPath.lineTo(temperatureHigh.first().x, y)
            fillPath.lineTo(temperatureHigh.first().x, temperatureHigh.first().y)
        }

        labelPaint.textAlign = Paint.Align.RIGHT
        fillPath.close()

        // The fill goes first so both curves are stroked over it, the high curve last.
        canvas?.drawPath(fillPath, betweenPaint)
        canvas?.drawPath(lowPath, belowZeroPaint)
        canvas?.drawPath(highPath, linePaint)
    }

    /**
     * Turns minTemp and maxTemp into at most 7 rows with one degree of margin at each side. For 3
     * and 20 the span is 21 - 2 = 19, degreesPerRow = ceil(19 / 7) = 3, gridSteps = ceil(19 / 3) =
     * 7, and maxTemp grows by 7 * 3 - 19 = 2 to 22, so the rows fit exactly.
     */
    private fun computeAxisScale() {

        // Values still at their sentinels or beyond 1000 leave the previous scale as it was.
        if (minTemp < -1000 || minTemp > 1000 || maxTemp < -1000 || maxTemp > 1000) {
            return
        }

        // one degree of margin above and below
        val upperTemp = maxTemp + 1
        val lowerTemp = minTemp - 1

        temperatureSpan = upperTemp - lowerTemp

        if (temperatureSpan > 7) {
            val maxRows = 7
            degreesPerRow = ceil(temperatureSpan.toDouble() / maxRows).toInt()
            gridSteps = ceil(temperatureSpan.toDouble() / degreesPerRow).toInt()
            maxTemp += gridSteps * degreesPerRow - temperatureSpan
        } else {
            // At 7 degrees or less each row is one degree. gridSteps then equals the span, which
            // is at least 2 since it includes the two margin degrees.
            degreesPerRow = 1
            gridSteps = min(temperatureSpan, 7)
        }
    }
}
