package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Can display the hours of sun in a weather forecast periods (i.e. hours)
 * or days (i.e. 7-day forecast).
 */
class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private var forecast: WeatherForecast? = null
    private var day: Day? = null
    /**
     * When this is true, the day's periods are drawn instead of the forecast's days, even if a
     * forecast was set later.
     */
    private var hasDayData: Boolean = false
    private var rowHeight = Float.NaN
    private var labeledHours: Int = 0
    private var columnWidth = Float.NaN
    private val labelPaint: Paint
    private val gridPaint: Paint
    private val barPaint: Paint
    private var maxSunHours: Double = 0.0
    private var textBounds: Rect?
    private var labelWidth = Float.NaN
    private var textHeight = Float.NaN
    private var labelOffset = Float.NaN
    /**
     * @return the top padding for the graph view in pixel
     */
    private var topPadding = Float.NaN
        private set
    private var graphLeft = Float.NaN
    private var graphWidth = Float.NaN
    // RTL compatibility
    private val isRightToLeft: Boolean = resources.getBoolean(R.bool.is_right_to_left)
    private val timeFormatter: DateFormatter
    private var hoursAxisMax: Double = 0.0

    init {
        setBackgroundResource(R.color.oa_white)

        val textSize = DisplayUtils.dpToPx(context, 13f)
        labelPaint = Paint()
        labelPaint.color = Color.GRAY
        labelPaint.textSize = textSize
        labelPaint.isAntiAlias = true
        labelPaint.textAlign = Paint.Align.RIGHT

        gridPaint = Paint()
        gridPaint.color = ContextCompat.getColor(context, R.color.oa_gray_e7)
        gridPaint.isAntiAlias = true
        gridPaint.strokeWidth = DisplayUtils.dpToPixelSize(context, 0.5f).toFloat()
        gridPaint.style = Paint.Style.STROKE
        gridPaint.isDither = true

        barPaint = Paint()
        barPaint.color = ContextCompat.getColor(context, R.color.weather_sunshine_hours)
        barPaint.isAntiAlias = true
        barPaint.strokeWidth = DisplayUtils.dpToPixelSize(context, 1.5f).toFloat()
        barPaint.style = Paint.Style.FILL_AND_STROKE

        labelWidth = DisplayUtils.dpToPx(context, 35f)
        labelOffset = DisplayUtils.dpToPx(context, 20f)
        topPadding = DisplayUtils.dpToPx(context, 10f)
        textBounds = Rect()
        labelPaint.getTextBounds("T", 0, 1, textBounds)
        textHeight = (
            (textBounds?.height() ?: (0 +
                DisplayUtils.dpToPixelSize(context, 6f) +
                DisplayUtils.dpToPixelSize(context, 16f))
            )
            ).toFloat()
        rowHeight = DisplayUtils.dpToPx(context, 25f)
        timeFormatter = FormatterFactory.FACTORY.create(context).createDateFormatter()
    }

    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        // Double.MIN_VALUE is the smallest positive double, not a negative number. An empty list
        // therefore leaves a value below 3, and onMeasure raises it to 3.
        maxSunHours = Double.MIN_VALUE
        for (day in forecast.days) {
            val hours = day.forecast.main.hoursOfSun
            maxSunHours = Math.max(hours, maxSunHours)
        }
        requestLayout() // will call onMeasure() and onLayout()
    }

    fun setData(currentDay: Day) {
        this.day = currentDay
        this.hasDayData = true
        this.maxSunHours = Double.MIN_VALUE
        for (period in currentDay.periods) {
            val sunHours = period.forecast.main.hoursOfSun
            maxSunHours = Math.max(sunHours, this.maxSunHours)
        }
        requestLayout() // will call onMeasure() and onLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A raised value stays in the field and keeps the axis at 0 to 4 hours at minimum. For
        // example, 1.5 sun hours becomes 3, giving an axis maximum of 4.
        if (maxSunHours < 3) {
            maxSunHours = 3.0 // nobody needs a tiny graph
        }
        // The extra hour leaves headroom above the tallest bar. For example, 9 hours gives an axis
        // maximum of 10.
        hoursAxisMax = maxSunHours + 1
        computeHourScale()

        // the lowest y for the sun hours bar is the end of the graph lines + textHeight
        var bottomPadding = textHeight
        // There is one row per labeled step plus the top row that holds only the unit label.
        var measuredHeight = (topPadding + (labeledHours + 1) * rowHeight + bottomPadding).roundToInt()

        // must compute graphWidth here also because we have only right/left columns before
        graphWidth = ScreenSize.fromContext(context).width - labelWidth - DisplayUtils.dpToPixelSize(context, 38f).toFloat()

        if (hasDayData) {
            // An empty periods list gives zero columns and a columnWidth of infinity. A null day
            // returns without calling setMeasuredDimension.
            val periods = day?.periods ?: return
            columnWidth = graphWidth / periods.size
            if (periods.size > 0) {
                val longestDateString = periods[0].begin
                // The first label is measured, and all labels are assumed to be the same height.
                labelPaint.getTextBounds(longestDateString, 0, longestDateString.length, textBounds)
                bottomPadding = (textBounds?.height() ?: 0).toFloat()
                measuredHeight += bottomPadding.toInt()
            }
        } else {
            val days = forecast?.days ?: return
            columnWidth = graphWidth / days.size
            if (days.size > 0) {
                val longestDateString = days[0].weekdayShort
                labelPaint.getTextBounds(longestDateString, 0, longestDateString.length, textBounds)
                bottomPadding = (textBounds?.height() ?: 0).toFloat()
                measuredHeight += bottomPadding.toInt()
            }
        }

        // This replaces the 20dp offset; graphWidth above is derived from the same 38dp offset.
        labelOffset = DisplayUtils.dpToPixelSize(context, 38f).toFloat()

        // prepare position of first sun bar
        graphLeft = if (isRightToLeft) {
            ScreenSize.fromContext(context).width - labelOffset
        } else {
            labelOffset
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        val startOfGraph = labelWidth
        val endOfGraph = if (isRightToLeft) startOfGraph else ScreenSize.fromContext(context).width - labelWidth

        // get label width
        var hourLabelSpace = 0
        val rowLength = labeledHours
        // The loop runs from 0 through labeledHours inclusive. The widest label sets the shared
        // right edge used for RTL alignment.
        for (i in 0..rowLength) {
            val hours = if (i == 0) {
                resources.getString(R.string.shortHour)
            } else {
                (hoursPerStep * (labeledHours - i + 1)).toString()
            }
            labelPaint.getTextBounds(hours, 0, hours.length, textBounds)
            val width = if (textBounds == null) 0 else textBounds?.width()
            if (width!! > hourLabelSpace) {
                hourLabelSpace = width
            }
        }

        var maxHeight = 0f
        // The extra final iteration draws only the bottom grid line, with no label.
        for (i in 0..labeledHours + 1) {
            val rowStart = i
            val isLastRow = i == labeledHours + 1

            if (!isLastRow) {
                // column text
                val textX: Float
                if (isRightToLeft) {
                    textX = ScreenSize.fromContext(context).width - labelOffset + DisplayUtils.dpToPixelSize(context, 6f)
                } else {
                    textX = labelOffset - DisplayUtils.dpToPixelSize(context, 6f)
                }
                // Labels count down from the top. With 3 hours per step and 4 labeled rows, rows 1
                // to 4 read 12, 9, 6 and 3.
                var text = (hoursPerStep * (labeledHours - rowStart + 1)).toString()
                if (rowStart == 0) {
                    text = resources.getString(R.string.shortHour)
                    labelPaint.isFakeBoldText = true
                } else {
                    labelPaint.isFakeBoldText = false
                }

                // read: align the right side of all labels
                val canvasX = if (isRightToLeft) {
                    // draw right aligned also from the left side
                    textX + hourLabelSpace
                } else {
                    textX
                }

                labelPaint.textAlign = Paint.Align.RIGHT
                labelPaint.getTextBounds(text, 0, text.length, textBounds)
                val canvasY = topPadding + rowHeight * rowStart + (if (textBounds == null) 0 else textBounds?.height())!!.toFloat() / 2
                if (canvas != null) {
                    canvas.drawText(text, canvasX, canvasY, labelPaint)
                }
            }

            // draw the lines of the column rows, the first row only holds the unit label
            if (isLastRow || rowStart != 0) {
                if (canvas != null) {
                    canvas.drawLine(graphLeft, topPadding + rowHeight * rowStart, endOfGraph, topPadding + rowHeight * rowStart, gridPaint)
                }
                // maxHeight ends at rowHeight multiplied by labeledHours, which is the distance
                // from the first grid line to the bottom one.
                maxHeight = Math.max(maxHeight, rowHeight * (rowStart - 1))
            }
        }

        var currentX: Float
        // The x-axis labels sit below the bottom grid line, one text height plus 6dp lower.
        var preventOverlap = maxHeight + topPadding + if (textBounds == null) 0 else textBounds!!.height()
        preventOverlap += DisplayUtils.dpToPixelSize(context, 6f).toFloat() + rowHeight
        labelPaint.textAlign = Paint.Align.CENTER

        if (hasDayData) {
            val periods = day?.periods ?: return
            var i = 0
            for (period in periods) {
                // for rtl the padding is to the right side, for ltr to the left
                val daysSinceStart = i
                val hours = timeFormatter.parseDate(period.begin, TimeZone.getDefault().id).formatDateTime(1)
                val direction = if (isRightToLeft) -1 else 1
                currentX = graphLeft + columnWidth * daysSinceStart * direction
                if (canvas != null) {
                    canvas.drawLine(currentX, topPadding + rowHeight, currentX, topPadding + maxHeight + rowHeight, gridPaint)
                }

                // show only every second hour if there are more than four
                if (daysSinceStart % 2 == 0 || periods.size <= 4) {
                    if (canvas != null) {
                        canvas.drawText(hours, currentX, preventOverlap, labelPaint)
                    }
                }

                // draw the end time of the last period too
                if (daysSinceStart == periods.size - 1) {
                    var endHours = timeFormatter.parseDate(period.end, TimeZone.getDefault().id).formatDateTime(1)
                    // A period ending at midnight is shown as 24:00 so that the last label does
                    // not read as the start of the day.
                    if (endHours == "00:00") {
                        endHours = "24:00"
                    }
                    if (canvas != null) {
                        canvas.drawText(endHours, currentX + columnWidth * direction, preventOverlap, labelPaint)
                    }
                }

                // draw bar
                drawSunBar(period.forecast.main.hoursOfSun, canvas, daysSinceStart, maxHeight)
                ++i
            }
        } else {
            val forecastDays = forecast?.days ?: return

            labelPaint.textAlign = Paint.Align.CENTER
            if (isRightToLeft) {
                // The result of reversed() is discarded, so the iteration order stays the same;
                // the mirroring in RTL comes from the negative x direction.
                forecastDays.reversed()
            }
            var i = 0
            for (forecastDay in forecastDays) {
                val daysSinceStart = i
                val day = forecastDay.weekdayShort

                currentX = graphLeft + if (isRightToLeft) {
                    columnWidth * daysSinceStart * -1
                } else {
                    columnWidth * daysSinceStart
                }

                if (canvas != null) {
                    canvas.drawLine(currentX, topPadding + rowHeight, currentX, topPadding + maxHeight + rowHeight, gridPaint)
                }

                val columnCenter = if (isRightToLeft) {
                    currentX - columnWidth / 2
                } else {
                    currentX + columnWidth / 2
                }

                if (canvas != null) {
                    canvas.drawText(day, columnCenter, preventOverlap, labelPaint)
                }
                drawSunBar(forecastDay.forecast.main.hoursOfSun, canvas, daysSinceStart, maxHeight)
                ++i
            }
        }

        // draw rightest line at the end of graph to "enclose" graph
        if (canvas != null) {
            canvas.drawLine(endOfGraph, topPadding + rowHeight, endOfGraph, topPadding + maxHeight + rowHeight, gridPaint)
        }
        labelPaint.textAlign = Paint.Align.RIGHT // reset for next call
    }

    /**
     * Draws a vertical bar in [columnWidth].
     *
     * @param hours      the bar height in hours
     * @param canvas     the canvas to draw to
     * @param xRank      the position rank of the bar (x axis rank - 1 x column)
     * @param graphWidth the full height of the graph area
     */
    private fun drawSunBar(hours: Double, canvas: Canvas?, xRank: Int, graphWidth: Float) {
        // Bars fill about a third of a column, but never less than 8dp. The remainder is split
        // evenly on both sides as barPadding.
        val xSpaceBetweenBars = Math.max(0.33f * columnWidth, DisplayUtils.dpToPx(context, 8f))
        val barPadding = (columnWidth - xSpaceBetweenBars) / 2
        val direction = if (isRightToLeft) -1 else 1

        // left position of the bar in pixel (from left regardless of rtl)
        val xPos = graphLeft + columnWidth * xRank * direction + barPadding * direction
        // The bar bottom sits half a stroke above the baseline grid line, so the line stays
        // visible.
        val noValueYPos = topPadding + graphWidth + rowHeight - gridPaint.strokeWidth
        val factor = rowHeight

        // Zero or negative values draw no bar at all.
        if (hours > 0.0) {
            // The bar height is rowHeight per hoursPerStep hours. For example, with 2 hours per
            // step, 5 hours is 2.5 rows above the baseline.
            val valueYPos = topPadding + graphWidth + rowHeight - hours.toFloat() / hoursPerStep * factor
            if (isRightToLeft) {
                if (canvas != null) {
                    canvas.drawRect(xPos - xSpaceBetweenBars, valueYPos, xPos, noValueYPos, barPaint)
                }
            } else {
                if (canvas != null) {
                    canvas.drawRect(xPos, valueYPos, xPos + xSpaceBetweenBars, noValueYPos, barPaint)
                }
            }
        }
    }

    /**
     * Hours between two labeled lines of the graph.
     */
    private var hoursPerStep: Int = 1

    /**
     * Computes the hours between two lines and the number of labeled lines (at most seven);
     * for larger values [maxSunHours] is raised to the upper bound of the scale.
     */
    private fun computeHourScale() {
        if (hoursAxisMax > 7) {
            // The number of rows is capped at 7. For example, an axis maximum of 10 gives 2 hours
            // per step and 5 rows, and maxSunHours is increased by 0 so the axis reaches the top
            // row.
            hoursPerStep = ceil(hoursAxisMax / 7).toInt()
            labeledHours = ceil(hoursAxisMax / hoursPerStep).toInt()
            maxSunHours += (hoursPerStep * labeledHours - hoursAxisMax)
        } else {
            // For an axis maximum of 7 or less, each row covers one hour, so hoursPerStep is
            // reset to 1.
            hoursPerStep = 1
            labeledHours = min(hoursAxisMax, 7.0).toInt()
        }
    }

    /**
     * The view has no child views; all content is drawn in draw().
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // nothing to do here
    }
}
