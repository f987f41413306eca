/*
 * Draws a precipitation chart as a custom view. Snow and rain bars rise from a shared baseline
 * against an amount scale on one side, and the chance of precipitation is a smooth line with a
 * translucent fill against a percent scale on the other side. Either setData overload loads a list
 * of days or the periods of one day, records the largest snow, rain and probability values, and
 * requests layout. onMeasure turns those maxima into rows and per-row steps through computeScale,
 * then fixes margins, column width and height; draw reads that shared state to paint grid, labels,
 * bars and curve. Every x offset is multiplied by direction, so the same arithmetic serves
 * right-to-left layouts.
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
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.ElevationFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.format.PercentFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Precipitation
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.extensions.addSmoothCurve
import com.zendelix.units.PlaceholderBuilder
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    /**
     * Shared by all labels; draw changes its textAlign and isFakeBoldText as it goes, so each
     * drawing step sets the alignment it needs first.
     */
    private val textPaint: Paint
    /**
     * Grid lines; its stroke width also trims the bottom of every bar.
     */
    private val gridPaint: Paint
    /**
     * Stroke of the probability curve, painted last so it lies over the bars.
     */
    private val linePaint: Paint
    /**
     * Translucent fill under the probability curve.
     */
    private val betweenPaint: Paint
    /**
     * Fill of snow bars.
     */
    private val highPaint: Paint
    /**
     * Fill of rain bars.
     */
    private val belowZeroPaint: Paint

    private val timeFormatter: DateFormatter
    /**
     * Only its unit text is used, at the top of the percent column.
     */
    private val weatherLabels: PercentFormatter
    /**
     * Converts raw snow and rain amounts to display values, used both for the scale maximum and
     * for bar heights, and supplies the unit labels.
     */
    private val precipitationScale: ElevationFormatter

    /**
     * Set by setData; together with hasRain they pick the unit label at the top of the amount
     * column.
     */
    private var hasSnow = false
    private var hasRain = false

    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null
    /**
     * Selects whether onMeasure and draw read currentDay's periods or forecast's days.
     */
    private var usePeriods: Boolean = false

    /**
     * Percent per grid row.
     */
    private var probabilityStep: Int = 0
    /**
     * Whole-number top of the amount scale before computeScale rounds the row count.
     */
    private var axisMax: Double = 0.0
    /**
     * Number of labeled rows; the grid has one more row for the zero baseline.
     */
    private var tickCount: Int = 0
    /**
     * 1 or -1, multiplied into every x offset so columns advance toward the end side.
     */
    private var direction: Int = 0

    private var columnWidth = Float.NaN
    private var rowHeight = Float.NaN

    /**
     * Precipitation units per grid row.
     */
    private var tickStep = 1
    /**
     * Largest converted snow or rain value from the last setData.
     */
    private var maxPrecipitation = Double.NaN
    private var maxProbability = Int.MIN_VALUE

    private var leftMargin = Float.NaN
    private var textHeight = Float.NaN
    private var topMargin = Float.NaN
    private var rightMargin = Float.NaN
    private var graphStartX = Float.NaN

    /**
     * Scratch rectangle reused by every text measurement; draw reads whatever it last held to
     * place the column labels.
     */
    private var textBounds: Rect
    private var graphWidth = Float.NaN
    /**
     * Read once from a boolean resource.
     */
    private var isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

    init {

        setBackgroundResource(R.color.oa_white)

        textPaint = Paint().apply {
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
            color = ContextCompat.getColor(context, R.color.oa_black)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        betweenPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_between)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            alpha = 75
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        highPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_high)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }

        belowZeroPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }

        // These margins are overwritten by onMeasure for rightMargin.
        leftMargin = DisplayUtils.dpToPx(context, 35f)
        rightMargin = DisplayUtils.dpToPx(context, 20f)
        topMargin = DisplayUtils.dpToPx(context, 10f)

        textBounds = Rect()
        // Height of a capital letter, reserved once in the measured height for text.
        textPaint.getTextBounds("T", 0, 1, textBounds)
        textHeight = textBounds.height().toFloat()
        rowHeight = DisplayUtils.dpToPx(context, 25f)

        val formatterFactory = FormatterFactory.FACTORY.create(context)
        timeFormatter = formatterFactory.createDateFormatter()
        weatherLabels = formatterFactory.createPercentFormatter()
        precipitationScale = formatterFactory.createElevationFormatter()
    }

    @Suppress("ComplexMethod")
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        val days = forecast.days ?: return

        // Every maximum and flag is reset, so a new forecast never mixes with the previous one.
        maxProbability = Int.MIN_VALUE
        hasSnow = false
        hasRain = false
        // Double.MIN_VALUE is the smallest positive double, so maxima start just above zero;
        // onMeasure lifts anything under 3 to 3.
        var maxSnow = Double.MIN_VALUE
        maxPrecipitation = Double.MIN_VALUE
        var maxRain = Double.MIN_VALUE

        for (day in days) {
            // hasSnow and hasRain are reset above, so only this dataset decides which units are
            // shown.
            if (day.forecast.precipitation.snow > 0) {
                hasSnow = true
                maxSnow = max(day.forecast.precipitation.snow, maxSnow)
            }

            if (day.forecast.precipitation.rain > 0) {
                hasRain = true
                maxRain = max(day.forecast.precipitation.rain, maxRain)
            }

            if (day.forecast.precipitation.probability > 0) {
                maxProbability = max(day.forecast.precipitation.probability, maxProbability)
            }
        }

        // Snow and rain are compared only after conversion to display values, and the larger one
        // sets the scale.
        if (hasSnow) {
            maxPrecipitation = precipitationScale.snowDepthValue(maxSnow)
        }

        if (hasRain) {
            maxPrecipitation = max(precipitationScale.rainfallValue(maxRain), maxPrecipitation)
        }

        // onMeasure derives the scale and height from the new maxima.
        requestLayout()
    }

    @Suppress("ComplexMethod")
    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        // Switches onMeasure and draw to the period layout.
        usePeriods = true

        maxProbability = Int.MIN_VALUE
        hasSnow = false
        hasRain = false
        var maxSnow = Double.MIN_VALUE
        maxPrecipitation = Double.MIN_VALUE
        var maxRain = Double.MIN_VALUE

        for (period in currentDay.periods) {
            if (period.forecast.precipitation.snow > 0) {
                hasSnow = true
                maxSnow = max(period.forecast.precipitation.snow, maxSnow)
            }

            if (period.forecast.precipitation.rain > 0) {
                hasRain = true
                maxRain = max(period.forecast.precipitation.rain, maxRain)
            }

            if (period.forecast.precipitation.probability > 0) {
                maxProbability = max(period.forecast.precipitation.probability, maxProbability)
            }
        }

        if (hasSnow) {
            maxPrecipitation = precipitationScale.snowDepthValue(maxSnow)
        }

        if (hasRain) {
            maxPrecipitation = max(precipitationScale.rainfallValue(maxRain), maxPrecipitation)
        }

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The amount scale always covers at least 3 units.
        if (maxPrecipitation < 3) {
            maxPrecipitation = 3.0
        }

        val measuredPrecipitation = maxPrecipitation
        // axisMax is the next whole number strictly above the maximum: 3.0 becomes 4 and 4.2
        // becomes 5, leaving headroom above the tallest bar.
        axisMax = ceil(maxPrecipitation)
        if (axisMax - maxPrecipitation == 0.0) {
            axisMax++
        }

        // The probability maximum is clamped to 20..100 before it sets the percent step.
        if (maxProbability < 20) {
            maxProbability = 20
        }

        if (maxProbability > 100) {
            maxProbability = 100
        }

        computeScale()
        // The stored maximum is kept so later measure passes start from the same value.
        maxPrecipitation = measuredPrecipitation

        // Reserves the top margin, tickCount + 1 rows (labeled rows plus the baseline row) and one
        // text height; tickCount 4 needs 5 rows.
        val desiredHeight = topMargin + (tickCount + 1) * rowHeight + textHeight
        val desiredHeightInt = desiredHeight.roundToInt()
        // Overwrites the margin set in init before graphWidth uses it.
        rightMargin = DisplayUtils.dpToPixelSize(context, 38f).toFloat()
        // Width comes from the screen size, not from the measure spec.
        graphWidth = ScreenSize.fromContext(context).width - leftMargin - rightMargin

        // Shadows the textHeight field; holds the height of the first column label, added below
        // for the label row under the baseline.
        var textHeight = 0

        if (usePeriods) {
            // per day
            val currentDay = currentDay ?: return
            val periods = currentDay.periods ?: return

            // For periods, draw recomputes this after discounting empty columns.
            columnWidth = graphWidth / periods.size
            if (periods.isNotEmpty()) {
                val text = periods[0].begin
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                textHeight = textBounds.height()
            }
        } else {
            // per week
            val forecast = forecast ?: return
            val days = forecast.days ?: return
            columnWidth = graphWidth / days.size

            if (days.isNotEmpty()) {
                val text = days[0].weekdayShort
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                textHeight = textBounds.height()
            }
        }

        // graphStartX is rightMargin in from the start edge: from the left in left-to-right, from
        // the screen's right edge otherwise.
        graphStartX = if (isRightToLeft) {
            ScreenSize.fromContext(context).width - rightMargin
        } else {
            rightMargin
        }
        direction = if (isRightToLeft) {
            -1
        } else {
            1
        }
        // Width stays what super.onMeasure chose; only the height is replaced.
        setMeasuredDimension(measuredWidth, desiredHeightInt + textHeight)
    }

    /**
     * No children are placed; everything is painted in draw.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        val align = if (isRightToLeft) {
            Paint.Align.RIGHT
        } else {
            Paint.Align.LEFT
        }

        val alignReversed = if (isRightToLeft) {
            Paint.Align.LEFT
        } else {
            Paint.Align.RIGHT
        }

        // positionX is the far edge of the grid, leftMargin in from the end side, where horizontal
        // lines stop and percent labels begin.
        val positionX = if (isRightToLeft) {
            leftMargin
        } else {
            ScreenSize.fromContext(context).width - leftMargin
        }

        // Ends as rowHeight * tickCount, the distance from the row-1 line down to the baseline.
        var columnYStartHeight = 0f

        // one extra row below the last label only gets a grid line
        for (i in 0..tickCount + 1) {
            // Row i shows (tickCount - i + 1) steps: tickCount 4 with tickStep 1 gives 4, 3, 2, 1
            // on rows 1 to 4; row 0 becomes unit names and row tickCount + 1 is the zero baseline.
            if (i <= tickCount) {
                var label = ((tickCount - i + 1) * tickStep).toString()
                var labelPercent = ((tickCount - i + 1) * probabilityStep).toString()

                // A step can overshoot: maxProbability 100 with tickCount 6 gives probabilityStep
                // 20, so the top row would read 120 and is left blank.
                if (labelPercent.toInt() > 100) {
                    labelPercent = ""
                }

                // "^" on left side
                val textPositionX = if (i == 0) {
                    // Row 0 is measured on its number before the unit text replaces it and moved
                    // out by 1.5 times that width, with start alignment and bold set below.
                    textPaint.getTextBounds(label, 0, label.length, textBounds)
                    (graphStartX - DisplayUtils.dpToPixelSize(context, 6f) * direction - textBounds.width() * 1.5f * direction)
                } else {
                    textPaint.isFakeBoldText = false
                    // Other rows use alignReversed set at the end of the previous pass, so numbers
                    // end 6dp before graphStartX.
                    graphStartX - DisplayUtils.dpToPixelSize(context, 6f) * direction
                }.also {
                    if (i == 0) {
                        labelPercent = weatherLabels.formatUnitOnly()

                        label = if (hasSnow && hasRain) {
                            PlaceholderBuilder.ofResource(context, R.string.low_to_high)
                                    .putFirst(precipitationScale.formatSnowDepthUnit())
                                    .putSecond(precipitationScale.formatRainfallUnit())
                                    .text
                        } else if (hasSnow) {
                            precipitationScale.formatSnowDepthUnit()
                        } else {
                            precipitationScale.formatRainfallUnit()
                        }

                        textPaint.apply {
                            textAlign = align
                            isFakeBoldText = true
                        }
                    }
                }

                textPaint.getTextBounds(label, 0, label.length, textBounds)

                val textYPosition = topMargin + rowHeight * i + textBounds.height() / 2f
                canvas?.drawText(label, textPositionX, textYPosition, textPaint)

                // Percent labels use start alignment so they begin 6dp past positionX; the
                // reversed alignment is restored for the next row's number.
                textPaint.textAlign = align

                // "^" on right side
                val labelPositionX = positionX + DisplayUtils.dpToPixelSize(context, 6f) * direction
                canvas?.drawText(labelPercent, labelPositionX, textYPosition, textPaint)
                textPaint.textAlign = alignReversed

                // Row 0 has no grid line; the topmost line is at row 1.
                if (i == 0) {
                    continue
                }
            }

            val startY = topMargin + rowHeight * i

            canvas?.drawLine(graphStartX, startY, positionX, startY, gridPaint)

            columnYStartHeight = max(columnYStartHeight, rowHeight * (i - 1))
        }

        // textBounds still holds the last axis label measured, so time or weekday labels sit one
        // text height plus 6dp below the baseline.
        val y = topMargin + columnYStartHeight + textBounds.height() + DisplayUtils.dpToPixelSize(context, 6f) + rowHeight
        val textY = y

        val linePath = Path()
        val targetPath = Path()
        val pointList = mutableListOf<PointF>()
        val icePointList = mutableListOf<Float>()
        val raindropPointList = mutableListOf<Float>()

        textPaint.textAlign = Paint.Align.CENTER

        if (usePeriods) {
            val periods = currentDay?.periods ?: return

            val firstPeriod = periods.firstOrNull()
            val secondFirstPeriod = periods.getOrNull(periods.lastIndex - 1)
            val lastPeriod = periods.lastOrNull()
            val secondLastPeriod = periods.getOrNull(1)

            // Pairs compared are first with second-to-last and last with second; each pair whose
            // formatDateTime() text differs adds one, so the count is 0 to 2 and, for example, 6
            // periods with both differing split graphWidth into 4 columns.
            var emptyColumnCount = 0

            if (firstPeriod != null && secondFirstPeriod != null) {
                val firstPeriodDate = timeFormatter.parseDate(firstPeriod.begin)
                val firstDate = timeFormatter.parseDate(secondFirstPeriod.begin)
                if (firstPeriodDate.formatDateTime() != firstDate.formatDateTime()) {
                    emptyColumnCount++
                }
            }

            if (lastPeriod != null && secondLastPeriod != null) {
                val lastPeriodDate = timeFormatter.parseDate(lastPeriod.begin)
                val lastDate = timeFormatter.parseDate(secondLastPeriod.begin)
                if (lastPeriodDate.formatDateTime() != lastDate.formatDateTime()) {
                    emptyColumnCount++
                }
            }

            columnWidth = graphWidth / (periods.size - emptyColumnCount)

            // Declared outside the loop, so once the first period matches the second, every column
            // labels its begin time instead of its end time.
            var hasToShiftTimeForColumn = false

            for ((index, period) in periods.withIndex()) {
                var drawText = true
                var columnIndex = index
                var hasToShiftStartForColumn = false

                // Only the first and last periods can shift: the first when its text differs from
                // the second's, the last when it differs from the one before it.
                if (index == 0) {
                    val secondPeriod = periods.getOrNull(1)

                    if (secondPeriod != null) {
                        val firstPeriodDate = timeFormatter.parseDate(period.begin)
                        val firstDate = timeFormatter.parseDate(secondPeriod.begin)
                        val isSame = firstPeriodDate.formatDateTime() == firstDate.formatDateTime()
                        if (isSame) {
                            hasToShiftTimeForColumn = true
                        }

                        hasToShiftStartForColumn = !isSame
                    }
                } else {
                    if (index == periods.size - 1) {
                        val twoBeforeLastPeriod = periods.getOrNull(periods.lastIndex - 1)

                        if (twoBeforeLastPeriod != null) {
                            val lastPeriodDate = timeFormatter.parseDate(period.begin)
                            val lastDate = timeFormatter.parseDate(twoBeforeLastPeriod.begin)

                            if (lastPeriodDate.formatDateTime() != lastDate.formatDateTime()) {
                                hasToShiftStartForColumn = true

                                // With two empty columns the last period moves back onto the
                                // previous column index and gets no time label.
                                columnIndex -= if (emptyColumnCount == 2) 1 else 0

                                drawText = emptyColumnCount != 2
                            }
                        }
                    }
                }

                val columnX = graphStartX + columnWidth * columnIndex * direction
                // columnX2 is where the probability point goes: one column back when two columns
                // are empty, half a column forward otherwise, or the column edge itself for
                // shifted columns.
                val columnX2 = if (!hasToShiftStartForColumn && emptyColumnCount == 2) {
                    graphStartX + (columnWidth * (columnIndex - 1) * direction)
                } else if (!hasToShiftStartForColumn) {
                    if (isRightToLeft) {
                        columnX + ((columnWidth / 2f) * -1)
                    } else {
                        columnX + (columnWidth / 2f)
                    }
                } else {
                    columnX
                }

                val textXPosition = columnX
                if (drawText) {
                    val text = if (hasToShiftTimeForColumn) {
                        period.begin
                    } else {
                        period.end
                    }

                    val date = timeFormatter.parseDate(text, TimeZone.getDefault().id)
                    var textToDraw = date.formatDateTime(1)

                    // From the fourth period on, a midnight time reads as 24:00.
                    if (index > 2) {
                        if (textToDraw == "00:00") {
                            textToDraw = "24:00"
                        }
                    }

                    // Labels every other column unless there are at most 4 periods; 8 periods
                    // label columns 0, 2, 4 and 6.
                    if (columnIndex % 2 == 0 || periods.size <= 4) {
                        canvas?.drawText(textToDraw, textXPosition, textY, textPaint)
                    }
                }

                val endY = topMargin + rowHeight
                canvas?.drawLine(columnX, endY, columnX, endY + columnYStartHeight, gridPaint)

                // Probability
                val probabilityY = if (hasToShiftStartForColumn) {
                    // A shifted column averages with periods[columnIndex + 1] when two columns are
                    // empty, else columnIndex - 1 clamped to 0; probabilities 40 and 60 with
                    // probabilityStep 10 put the point 5 rows above the baseline.
                    topMargin + columnYStartHeight + rowHeight - ((period.forecast.precipitation.probability.toFloat() + periods[(columnIndex + (if (emptyColumnCount == 2) 1 else -1)).coerceAtLeast(0)].forecast.precipitation.probability.toFloat()) / 2 / probabilityStep * rowHeight)
                } else {
                    topMargin + columnYStartHeight + rowHeight - (period.forecast.precipitation.probability.toFloat() / probabilityStep * rowHeight)
                }

                // The first period adds neither point nor bar; bars use index - 1, so period 1
                // fills column 0, and the last period adds only its point.
                if (index > 0) {
                    addPrecipitationBar(
                            columnX2,
                            probabilityY,
                            period.forecast.precipitation,
                            index - 1,
                            columnYStartHeight,
                            raindropPointList,
                            icePointList,
                            pointList,
                            index == periods.lastIndex
                    )
                }
            }
        } else {
            // per week
            val days = forecast?.days ?: return

            textPaint.textAlign = Paint.Align.CENTER

            if (isRightToLeft) {
                days.reversed()
            }

            for ((index, day) in days.withIndex()) {
                val text = day.weekdayShort
                // Day columns start at graphStartX, and labels, points and bars sit at each
                // column's center.
                val columnX = graphStartX + columnWidth * index * direction
                val endY = topMargin + rowHeight
                canvas?.drawLine(columnX, endY, columnX, endY + columnYStartHeight, gridPaint)
                val centerX = columnX + ((columnWidth / 2) * direction)
                canvas?.drawText(text, centerX, textY, textPaint)

                // Probability
                val probabilityY = topMargin + columnYStartHeight + rowHeight - (day.forecast.precipitation.probability.toFloat() / probabilityStep * rowHeight)

                addPrecipitationBar(
                        centerX,
                        probabilityY,
                        day.forecast.precipitation,
                        index,
                        columnYStartHeight,
                        raindropPointList,
                        icePointList,
                        pointList,
                        false
                )
            }
        }

        // The baseline, rowHeight * (tickCount + 1) below topMargin.
        val bottomY = topMargin + columnYStartHeight + rowHeight
        linePath.addSmoothCurve(pointList, bottomY, topMargin)
        targetPath.addSmoothCurve(pointList, bottomY, topMargin)
        // Closes the curve down to the baseline so betweenPaint fills the area under the
        // probability line; this needs at least one point, so it is skipped without one.
        if (pointList.isNotEmpty()) {
            targetPath.lineTo(pointList.first().x, bottomY)
            targetPath.lineTo(pointList.last().x, bottomY)
            targetPath.lineTo(pointList.last().x, pointList.last().y)
        }

        // y-Axis
        var lockValueY = topMargin + rowHeight
        // Vertical axis on the percent side, from the row-1 line to the baseline.
        canvas?.drawLine(positionX, lockValueY, positionX, lockValueY + columnYStartHeight, gridPaint)

        textPaint.textAlign = Paint.Align.RIGHT
        // Painting order: fill, rain bars, snow bars, then the curve stroke on top.
        canvas?.drawPath(targetPath, betweenPaint)

        // Each bar is four floats appended as bottom, end x, top, start x; walking back in steps
        // of 4 reads start x at i, top at i - 1, end x at i - 2, bottom at i - 3, and in
        // right-to-left the end x is smaller and is passed as left.
        for (i in raindropPointList.size - 1 downTo 0 step 4) {
            if (isRightToLeft) {
                canvas?.drawRect(raindropPointList[i - 2], raindropPointList[i - 1], raindropPointList[i], raindropPointList[i - 3], belowZeroPaint)
            } else {
                canvas?.drawRect(raindropPointList[i], raindropPointList[i - 1], raindropPointList[i - 2], raindropPointList[i - 3], belowZeroPaint)
            }
        }

        // Snow bars use the same four-float layout as rain bars.
        for (i in icePointList.size - 1 downTo 0 step 4) {
            if (isRightToLeft) {
                canvas?.drawRect(icePointList[i - 2], icePointList[i - 1], icePointList[i], icePointList[i - 3], highPaint)
            } else {
                canvas?.drawRect(icePointList[i], icePointList[i - 1], icePointList[i - 2], icePointList[i - 3], highPaint)
            }
        }

        canvas?.drawPath(linePath, linePaint)
    }

    @Suppress("NestedBlockDepth")
    private fun addPrecipitationBar(
            x: Float,
            y: Float,
            precipitation: Precipitation,
            index: Int,
            columnYStartHeight: Float,
            raindropPointList: MutableList<Float>,
            icePointList: MutableList<Float>,
            pointList: MutableList<PointF>,
            isLastPeriod: Boolean
    ) {
        // line that will connect probability
        if (maxProbability > 0) {
            // After onMeasure maxProbability is at least 20, so every call from draw adds a curve
            // point.
            pointList.add(PointF(x, y))
        }

        // The last period contributes only its curve point.
        if (isLastPeriod) {
            return
        }

        // rain ice
        val hasSnow = precipitation.snow > 0
        val hasRain = precipitation.rain > 0
        // 2 when both amounts are positive, 1 when either is nonzero, else 0 and nothing is drawn.
        val preciptationGroupCount = if (hasSnow && hasRain) 2 else if (precipitation.snow != 0.0 || precipitation.rain != 0.0) 1 else 0

        if (preciptationGroupCount <= 0) {
            return
        }

        // padding is each bar's width: one bar takes the larger of a third of the column and 8dp,
        // two bars the smaller of a quarter and 8dp; with columnWidth 60px and 8dp as 16px that is
        // 19.8px or 15px.
        val padding = if (preciptationGroupCount == 1) {
            max(columnWidth * 0.33f, DisplayUtils.dpToPx(context, 8f))
        } else {
            min(columnWidth * 0.25f, DisplayUtils.dpToPx(context, 8f))
        }

        // inset centers the bars in the column: (60 - 19.8) / 2 = 20.1 for one bar, (60 - 30) / 2
        // = 15 for two.
        val inset = if (preciptationGroupCount == 2) {
            (columnWidth - (2 * padding)) / 2
        } else {
            (columnWidth - padding) / 2
        }

        val columnXStart = graphStartX + columnWidth * index * direction + (inset * direction)
        // Bar bottoms end one grid stroke above the baseline, above its grid line.
        val columnYStart = topMargin + columnYStartHeight + rowHeight - gridPaint.strokeWidth
        val columnYEnd = topMargin + columnYStartHeight + rowHeight

        // Ice
        if (precipitation.snow > 0) {
            // With both types the snow bar sits one bar width after the rain bar; alone it takes
            // the same spot.
            val requestedX = columnXStart + (preciptationGroupCount - 1) * padding * direction
            // Height in rows is the display value over tickStep: 2.5 with tickStep 1 ends halfway
            // between the second and third rows above the baseline.
            val y = columnYEnd - (precipitationScale.snowDepthValue(precipitation.snow) / tickStep * rowHeight).toFloat()

            icePointList.add(columnYStart)
            icePointList.add(requestedX + (padding * direction))
            icePointList.add(y)
            icePointList.add(requestedX)
        }

        // Rain
        if (precipitation.rain > 0) {
            val y = columnYEnd - (precipitationScale.rainfallValue(precipitation.rain) / tickStep * rowHeight).toFloat()

            raindropPointList.add(columnYStart)
            raindropPointList.add(columnXStart + (padding * direction))
            raindropPointList.add(y)
            raindropPointList.add(columnXStart)
        }
    }

    private fun computeScale() {
        // [0] -> Top value, [last] -> Bottom value
        if (axisMax > 7) {
            // Above 7, the step grows so at most 7 rows are needed before rounding to even:
            // axisMax 15 gives tickStep 3, tickCount 5, then 6.
            tickStep = ceil(axisMax / 7).toInt()
            tickCount = ceil(axisMax / tickStep).toInt()

            if (tickCount % 2 == 1) {
                tickCount += 1
            }

            // Raises the maximum to the top of the rounded scale, 18 - 15 = 3 in that example;
            // onMeasure restores its saved value right after.
            maxPrecipitation += tickStep * tickCount - ceil(axisMax)
        } else {
            // Up to 7, each row is one unit: axisMax 4 gives 4 rows, 5 gives 6 and 7 gives 8.
            tickStep = 1
            tickCount = min(ceil(axisMax).toInt(), 7)

            if (tickCount % 2 == 1) {
                tickCount += 1
            }
        }

        // Percentage
        probabilityStep = (ceil(maxProbability.toDouble() / tickCount / 5.0) * 5).toInt()
    }

}
