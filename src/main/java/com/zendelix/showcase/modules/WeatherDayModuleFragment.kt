/*
 * Shows the weather forecast for one day of one object. onCreate reads the object id, type and day
 * index from the arguments and builds the formatters. onCreateView caches the view references, and
 * onActivityCreated starts observing the view model's forecast. Each value the observer receives
 * goes to onForecastLoaded, which sets the loading state and calls bindForecast. bindForecast
 * fills the graphs, the header, up to three top period slots through bindPeriod, and one inflated
 * row per period. Pull-to-refresh and the reload button only ask the view model to refresh;
 * nothing here rebinds directly.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.erzgebirge.R
import com.zendelix.formatter.AltitudeFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.format.PercentFormatter
import com.zendelix.formatter.SpeedFormatter
import com.zendelix.format.TemperatureFormatter
import com.zendelix.formatter.TimeFormatter
import com.zendelix.framework.display.Density
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.utils.StringUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.WeatherIconFormatter as WeatherUtils
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.text.NumberFormats
import com.zendelix.text.TextTemplate
import java.util.TimeZone

class WeatherDayModuleFragment : BaseFragment() {

    private lateinit var viewModel: WeatherViewModel
    /**
     * Read from a boolean resource in onCreate. When true, the start and end compound drawables on
     * the wind and precipitation views are swapped.
     */
    private var isRightToLeft: Boolean = false
    /**
     * Required argument: onCreate throws when it is missing, and onActivityCreated passes it to
     * loadForecast.
     */
    private var ooiId: String? = null
    /**
     * Only the TOUR value changes the output: it enables the start-point altitude line in
     * bindForecast.
     */
    private var ooiType: OoiType = OoiType.OTHER
    /**
     * Index into forecast.days. -1 means it was not supplied, which makes onCreate throw. Values 0
     * and 1 get the today and tomorrow labels. Its neighbouring days extend the graphs.
     */
    private var weatherDay: Int = -1
    /**
     * Read from resources in onCreate and passed to every icon load, both in the top slots and in
     * the period rows.
     */
    private var measurementSystem: Density = Density.DEFAULT

    // Formatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    /**
     * These lateinit formatters are assigned only in onCreate. Any binding that runs before
     * onCreate fails with UninitializedPropertyAccessException. speedFormatter comes from
     * createSlopeFormatter and altitudeFormatter from createElevationFormatter.
     */
    private lateinit var speedFormatter: SpeedFormatter
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: TimeFormatter
    private lateinit var percentFormatter: PercentFormatter

    // View References
    private var rootView: View? = null
    /**
     * These references and rootView stay null until onCreateView runs. Every use goes through a
     * safe call, so a view the layout lacks is silently skipped.
     */
    private var dateView: TextView? = null
    private var dayContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var weatherGraphsContainer: LinearLayout? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null
    private var snowfallUnitView: TextView? = null
    private var rainfallUnitView: TextView? = null
    private var snowfallHintContainer: LinearLayout? = null
    private var rainfallHintContainer: LinearLayout? = null
    private var precipitationHintView: AppCompatTextView? = null
    private var temperatureDividerView: AppCompatTextView? = null
    private var temperatureUnderZeroView: AppCompatTextView? = null
    private var iconTemperatureUnderZeroView: AppCompatImageView? = null

    /**
     * Arguments are checked before anything else, so a misconfigured fragment fails here rather
     * than while binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // The safe cast keeps the default OTHER when the key is absent or holds a value of another
        // type.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: ooiType
        // With no arguments bundle the elvis also yields -1, so such a fragment fails the check
        // below.
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1

        if (ooiId == null || weatherDay == -1) {
            throw IllegalArgumentException("WeatherDayModuleFragment needs an ooi and day to be initialized correctly")
        }

        // Scoped to this fragment instance, so the forecast request and refresh calls all go to
        // the same view model.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        measurementSystem = Density.fromResources(resources)

        // All six formatters come from one factory built on the current context. They must be
        // ready before onActivityCreated's observer can deliver a forecast.
        FormatterFactory.create(requireContext()).run {
            temperatureFormatter = createTemperatureFormatter()
            speedFormatter = createSlopeFormatter()
            altitudeFormatter = createElevationFormatter()
            dateFormatter = createDateFormatter()
            timeFormatter = createTimeFormatter()
            percentFormatter = createPercentFormatter()
        }
    }

    /**
     * Inflates the page and looks up the frequently used views once. bindForecast looks up the
     * remaining views by id through rootView on every bind.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewHolder = LayoutHolder.inflate(
            R.layout.fragment_weather_day_page, inflater, container
        )

        rootView = viewHolder.view
        rootView?.let {
            dateView = it.findViewById(R.id.weather_current_date)
            dayContainer = it.findViewById(R.id.weather_module_day_container)
            swipeRefreshLayout = it.findViewById(R.id.swipe_refresh_layout)
            loadingStateView = it.findViewById(R.id.loading_state)
            temperatureGraph = it.findViewById(R.id.temperature_weather_graph)
            temperatureDividerView = it.findViewById(R.id.temperature_divider)
            temperatureUnderZeroView = it.findViewById(R.id.temperature_underneath_zero)
            iconTemperatureUnderZeroView = it.findViewById(R.id.icon_temperature_underneath_zero)
            weatherGraphsContainer = it.findViewById(R.id.weather_graphs)
            precipitationGraph = it.findViewById(R.id.precipitation_weather_graph)
            snowfallHintContainer = it.findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHintContainer = it.findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnitView = it.findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnitView = it.findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHintView = it.findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = it.findViewById(R.id.sunshine_weather_graph)
        }

        // Set up pull-to-refresh
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(requireContext(), 180F))
        // The pull distance above is 180 dp converted to pixels, so the gesture length does not
        // depend on screen density. A completed pull calls refreshForecast.
        swipeRefreshLayout?.setOnRefreshListener { refreshForecast() }

        // Set up the reload button of the loading state view
        loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

        return viewHolder.view
    }

    /**
     * Shows the pull spinner and asks for a refresh. The spinner is cleared only by
     * setLoadingState, which runs when onForecastLoaded receives a result.
     */
    private fun refreshForecast() {
        swipeRefreshLayout?.isRefreshing = true
        viewModel.refresh()
    }

    /**
     * The clicked view is not used. BUSY hides the refresh layout while forceRefresh runs.
     */
    private fun onReloadClicked(view: View) {
        setLoadingState(LoadingStateView.LoadingState.BUSY)
        viewModel.forceRefresh()
    }

    /**
     * Only the IDLE states show the swipe layout; the busy and error states hide it, leaving the
     * loading view on its own. isRefreshing is reset in every case, so a pull spinner stops
     * whatever the outcome.
     */
    private fun setLoadingState(loadingState: LoadingStateView.LoadingState) {
        loadingStateView?.state = loadingState
        when (loadingState) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE,
            -> swipeRefreshLayout?.visibility = View.VISIBLE

            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE,
            -> swipeRefreshLayout?.visibility = View.GONE

            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE,
            -> swipeRefreshLayout?.visibility = View.GONE
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * BUSY is set before observing, so the loading view shows until the first value arrives.
     * Observing with viewLifecycleOwner ties delivery to the view's lifetime, so the cached views
     * exist whenever onForecastLoaded runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ooiId?.let { ooiId ->
            setLoadingState(LoadingStateView.LoadingState.BUSY)

            viewModel.loadForecast(ooiId).observe(viewLifecycleOwner, Observer { onForecastLoaded(it) })
        }
    }

    /**
     * A null forecast is treated as a failed load. The state is switched to IDLE before binding,
     * so the swipe layout is visible while it is filled.
     */
    private fun onForecastLoaded(forecast: WeatherForecast?) {
        if (forecast != null) {
            setLoadingState(LoadingStateView.LoadingState.IDLE)
            bindForecast(forecast)
        } else {
            setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
        }
    }

    /**
     * Fills one top slot; every view parameter may be null and is then skipped. The view passed as
     * low gets the high temperature through bindTemperatureView. The view passed as high gets the
     * chill temperature when present, else the high temperature again. The snow line is shown only
     * when positive: for example 1800 becomes a formatted altitude, while 0 hides the view.
     */
    private fun bindPeriod(
        period: Period, basePath: String,
        date: TextView?, icon: ImageView?, low: TextView?, high: TextView?, snow: TextView?,
    ) {
        date?.text = period.title

        icon?.let {
            WeatherUtils.loadIcon(requireContext(), it, basePath, period.forecast, WeatherUtils.IconSize.LARGE, measurementSystem)
            it.contentDescription = requireContext().getString(WeatherUtils.getWeatherCodeStringRes(period.forecast.icon.code))
        }

        // toInt truncates toward zero, so 2.7 becomes 2 and -0.5 becomes 0.
        val temp = period.forecast.temperature.high.toInt()
        val tempRed = temperatureFormatter

        WeatherUtils.bindTemperatureView(low, requireContext(), temp, tempRed, true)

        if (period.forecast.temperature.chill != null) {
            high?.text = WeatherUtils.formatTemperature(period.forecast.temperature.chill.toInt(), tempRed)
        } else {
            high?.text = WeatherUtils.formatTemperature(period.forecast.temperature.high.toInt(), tempRed)
        }
        if (period.forecast.precipitation.snowLine > 0) {
            snow?.text = altitudeFormatter.formatAltitude(period.forecast.precipitation.snowLine)
            // Screen readers get the snow-line label followed by a space and the formatted
            // altitude already set as text.
            snow?.contentDescription = requireContext().getString(R.string.weather_snowLine) + " " + snow?.text
        } else {
            snow?.visibility = View.GONE
        }
    }

    /**
     * this.weatherDay must be a valid index into forecast.days, or the list access throws. The
     * local weatherDay shadows the field; the field is always read through this.
     */
    private fun bindForecast(forecast: WeatherForecast) {
        val weatherDay = forecast.days[this.weatherDay]
        // With fewer than three periods the whole graph container is hidden, and none of the graph
        // code below runs.
        if (weatherDay.periods.size < 3) {
            weatherGraphsContainer?.visibility = View.GONE
        } else {
            // Extend the graphs by the last period of the previous day and the first period of the next day
            val periods = CollectionUtils.safeCopy(weatherDay.periods)
            // Example: for day 2 of 5 with periods [m, a, e], the list becomes [last of day 1, m,
            // a, e, first of day 3]. Day 0 gets no leading period and the last day gets no
            // trailing one; an empty neighbour day adds nothing.
            if (this.weatherDay >= 1) {
                forecast.days[this.weatherDay - 1].periods.lastOrNull()?.let {
                    periods.add(0, it)
                }
            }
            if (this.weatherDay < forecast.days.size - 1) {
                forecast.days[this.weatherDay + 1].periods.firstOrNull()?.let {
                    periods.add(it)
                }
            }

            // The temperature and precipitation graphs get the extended day, while the sunshine
            // graph gets the unextended day.
            val weatherDayExtended = weatherDay.newBuilder().periods(periods).build()

            temperatureGraph?.setData(weatherDayExtended)
            precipitationGraph?.setData(weatherDayExtended)
            sunshineGraph?.setData(weatherDay)

            precipitationHintView?.text =
                StringUtils.parenthesize(getString(R.string.weather_precipitation_probability))

            // In this branch the divider and the below-zero views are always hidden.
            temperatureUnderZeroView?.visibility = View.GONE
            iconTemperatureUnderZeroView?.visibility = View.GONE
            temperatureDividerView?.visibility = View.GONE
        }

        // The units are set whether or not the graphs are visible.
        snowfallUnitView?.text = altitudeFormatter.formatSnowDepthUnit()
        rainfallUnitView?.text = altitudeFormatter.formatRainfallUnit()

        // The device's default zone is used for every sunrise, sunset and period time below.
        val timezoneId = TimeZone.getDefault().id

        // Days 0 and 1 get fixed labels. Any other index shows the day's date, parsed and
        // formatted by dateFormatter.
        dateView?.text = when (this.weatherDay) {
            0 -> resources.getString(R.string.today)
            1 -> resources.getString(R.string.tomorrow)
            else -> dateFormatter.parseDate(weatherDay.date).format(65558)
        }

        // Shown here and hidden again at the end when no titled period filled a top slot.
        rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.VISIBLE

        // Either warning can turn on the shared wrapper, and both can show together. This method
        // only ever makes the danger views visible; it never hides them.
        if (weatherDay.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)?.visibility = View.VISIBLE
        }
        if (weatherDay.forecast.wind.strength == Importance.EXTREME) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_storm)?.visibility = View.VISIBLE
        }

        // The start-point altitude appears only for tours with a numeric altitude. A NaN altitude
        // or any other type hides the line.
        if (!forecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            val altitude = altitudeFormatter.formatAltitudeDefault(forecast.point.altitude)

            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.text = TextTemplate
                .ofResource(
                    requireContext(), R.string.weather_tourStartpoint
                ).putFirst(altitude).text
        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
        }

        // The condition text comes from the day's overall icon code, not from any single period.
        rootView?.findViewById<TextView>(R.id.weather_current_period)?.text =
            resources.getString(WeatherUtils.getWeatherCodeStringRes(weatherDay.forecast.icon.code))

        rootView?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.text =
            dateFormatter.parseDate(weatherDay.forecast.astronomy.sunrise, timezoneId).format(DateUtils.FORMAT_SHOW_TIME)

        rootView?.findViewById<TextView>(R.id.weather_module_day_sunset)?.text =
            dateFormatter.parseDate(weatherDay.forecast.astronomy.sunset, timezoneId).format(DateUtils.FORMAT_SHOW_TIME)

        // Hours of sun are formatted with one decimal place, the same way as in each period row.
        rootView?.findViewById<TextView>(R.id.weather_module_day_sun)?.text = timeFormatter
            .fromValue(weatherDay.forecast.main.hoursOfSun)
            .formatNumber(NumberFormats.oneDecimal())

        // Both flags start false and become true once any period has snow or rain above zero.
        // dayCount counts filled top slots, not days.
        var noRainEvent = false
        var noSnowEvent = false
        var dayCount = 0

        // Clearing first keeps a rebind after a refresh from duplicating rows.
        dayContainer?.removeAllViews()
        for (period in weatherDay.periods) {
            // Check if there was any snowfall
            if (period.forecast.precipitation.snow > 0.0) {
                noSnowEvent = true
            }

            // Check if there was any rain
            if (period.forecast.precipitation.rain > 0.0) {
                noRainEvent = true
            }

            // All the required data
            val daysForecast = period.forecast

            // Row
            val row: View = layoutInflater.inflate(R.layout.view_weather_period_row, null)

            // The first three titled periods also fill the top slots
            if (dayCount < 3 && !period.title.isNullOrEmpty()) {
                // Only periods with a non-empty title fill slots. Every period still gets a row.
                // For example, with periods [untitled, A, B, C, D], slots 0 to 2 get A, B and C,
                // and D appears only as a row.
                when (dayCount) {
                    0 -> bindPeriod(
                        period, forecast.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_first_title),
                        rootView?.findViewById(R.id.weather_period_top_first_icon),
                        rootView?.findViewById(R.id.weather_period_top_first_temperature),
                        rootView?.findViewById(R.id.weather_period_top_first_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_first_snow_line),
                    )
                    1 -> bindPeriod(
                        period, forecast.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_second_title),
                        rootView?.findViewById(R.id.weather_period_top_second_icon),
                        rootView?.findViewById(R.id.weather_period_top_second_temperature),
                        rootView?.findViewById(R.id.weather_period_top_second_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_second_snow_line),
                    )
                    2 -> bindPeriod(
                        period, forecast.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_third_title),
                        rootView?.findViewById(R.id.weather_period_top_third_icon),
                        rootView?.findViewById(R.id.weather_period_top_third_temperature),
                        rootView?.findViewById(R.id.weather_period_top_third_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_third_snow_line),
                    )
                }
                // Because of the check above, dayCount never goes past 3.
                ++dayCount
            }

            // Components
            val startView: TextView = row.findViewById(R.id.weather_module_period_start)
            // These lookups are assigned to non-null types, so each row layout must contain every
            // id, or the assignment throws.
            val endView: TextView = row.findViewById(R.id.weather_module_period_end)
            val iconView: ImageView = row.findViewById(R.id.weather_module_period_icon)
            val temperatureView: TextView = row.findViewById(R.id.weather_module_period_temperature)
            val windDirectionView: TextView = row.findViewById(R.id.weather_module_period_wind)
            val hoursOfSunView: TextView = row.findViewById(R.id.weather_module_period_sun_hours)
            val precipitationView: TextView = row.findViewById(R.id.weather_module_period_precipitation)

            // Wire data
            startView.text = dateFormatter.parseDate(period.begin, timezoneId).format(DateUtils.FORMAT_SHOW_TIME)
            // Begin and end are both parsed in the device zone and shown as times only.
            endView.text = dateFormatter.parseDate(period.end, timezoneId).format(DateUtils.FORMAT_SHOW_TIME)

            // Rows use the NORMAL icon size, while the top slots use LARGE.
            WeatherUtils.loadIcon(
                requireContext(), iconView, forecast.iconBaseUrl, daysForecast, WeatherUtils.IconSize.NORMAL,
                measurementSystem,
            )

            // Truncated like the top slots, so 0.9 shows as 0.
            val temperatureHigher = daysForecast.temperature.high.toInt()

            // Set formated Temperature
            WeatherUtils.bindTemperatureView(temperatureView, requireContext(), temperatureHigher, temperatureFormatter, true)

            // Wind speed goes through speedFormatter's setSlope and is formatted as a whole
            // number.
            windDirectionView.text = speedFormatter
                .setSlope(daysForecast.wind.speed)
                .formatWithValueFormat(NumberFormats.integer())

            // Each of the eight directions maps to an arrow. A null direction gets a blank spacer
            // drawable instead of no drawable.
            val upResId: Drawable?
            when (daysForecast.wind.direction) {
                Exposition.NORTH -> upResId = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up75)
                Exposition.NORTH_EAST -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_right75)
                Exposition.EAST -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_right75)
                Exposition.SOUTH_EAST -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_right75)
                Exposition.SOUTH -> upResId = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down75)
                Exposition.SOUTH_WEST -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_left75)
                Exposition.WEST -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_left75)
                Exposition.NORTH_WEST -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_left75)
                null -> upResId =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_blank_spacer_75)
            }

            // The extra wind icon appears only at EXTREME strength.
            val downResId: Drawable? = if (daysForecast.wind.strength == Importance.EXTREME) {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
            } else {
                null
            }
            // In right-to-left layouts the arrow moves to the end side and the wind icon to the
            // start side.
            if (isRightToLeft) {
                windDirectionView.setCompoundDrawablesWithIntrinsicBounds(downResId, null, upResId, null)
            } else {
                windDirectionView.setCompoundDrawablesWithIntrinsicBounds(upResId, null, downResId, null)
            }

            // hours of sun
            hoursOfSunView.text = timeFormatter
                .fromValue(daysForecast.main.hoursOfSun)
                .formatNumber(NumberFormats.oneDecimal())

            // precipitation
            val rainAmount = daysForecast.precipitation.rain
            val snowAmount = daysForecast.precipitation.snow

            // The check compares with exactly zero, so any trace of rain or snow makes the period
            // not dry.
            val completelyDry = (rainAmount == 0.0 && snowAmount == 0.0)
            // The truncated high is used, so -0.8 becomes 0 and does not count as cold, while -1.2
            // becomes -1 and does.
            val isCold = (daysForecast.temperature.high.toInt() < 0)

            // Snowfall, or no precipitation at all below zero, is shown as snow
            if (snowAmount > 0 || (completelyDry && isCold)) {
                // Example: rain 0, snow 0 and a high of -3 take this branch and show a snow depth
                // of 0. Rain 0.5 at -3 takes the rain branch. Both branches fill the same
                // template, with the probability first and the amount second.
                precipitationView.text = TextTemplate
                    .ofResource(
                        requireContext(), R.string.low_to_high
                    ).putFirst(percentFormatter.setPercent(daysForecast.precipitation.probability).formatDefault())
                    .putSecond(altitudeFormatter.formatSnowDepthValue(snowAmount)).text

                val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                if (isRightToLeft) {
                    precipitationView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
                } else {
                    precipitationView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                }
            } else {
                // No compound drawable is set in this branch.
                precipitationView.text = TextTemplate
                    .ofResource(
                        requireContext(), R.string.low_to_high
                    ).putFirst(percentFormatter.setPercent(daysForecast.precipitation.probability).formatDefault())
                    .putSecond(altitudeFormatter.formatRainfall(rainAmount)).text
            }
            // The row is inflated without a parent and attached here, once it is fully bound.
            dayContainer?.addView(row)
        }

        // No filled slot hides the whole top area. Otherwise the chill and snow-line views are
        // hidden for each slot from dayCount upward. For example, dayCount 1 hides them for the
        // second and third slots. Slot value 3 matches no branch.
        if (dayCount == 0) {
            rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.GONE
        } else if (dayCount <= 3) {
            // Hide chill and snow line of the top slots without a period
            for (slot in dayCount..3) {
                when (slot) {
                    0 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_first_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_first_snow_line)?.visibility = View.GONE
                    }
                    1 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_second_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_second_snow_line)?.visibility = View.GONE
                    }
                    2 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_third_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_third_snow_line)?.visibility = View.GONE
                    }
                }
            }
        }

        // When no period had snow, only the snowfall hint is hidden. Otherwise, when no period had
        // rain, the rainfall hint is hidden. With both kinds present, both hints stay.
        if (!noSnowEvent) {
            snowfallHintContainer?.visibility = View.GONE
        } else if (!noRainEvent) {
            rainfallHintContainer?.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Returns a new WeatherDayModuleFragment for the given OOI and day index.
         */
        fun newInstance(ooiId: String, moduleTitle: String?, ooiType: OoiType, weatherDay: Int): WeatherDayModuleFragment {
            // This class reads only ooi_id, ooi_type and weather_day back. A negative weatherDay
            // other than -1 passes onCreate's check and then fails at the days lookup in
            // bindForecast.
            val fragment = WeatherDayModuleFragment()
            val args = Bundle()

            // A null title stores the fallback string resource id under a separate key, so exactly
            // one of the two title keys is set.
            if (moduleTitle == null) {
                args.putInt("module_title_id", R.string.weather)
            } else {
                args.putString("module_title", moduleTitle)
            }
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            args.putInt("weather_day", weatherDay)
            fragment.arguments = args
            return fragment
        }
    }
}
