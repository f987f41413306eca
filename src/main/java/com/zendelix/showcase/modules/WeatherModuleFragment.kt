/*
 * Shows a weather forecast for one item identified by an id: current conditions, temperature,
 * precipitation and sunshine graphs, and one tappable row per forecast day. The factory puts the
 * id and type into the arguments, which onCreate reads back before it builds the view model and
 * the formatters. onCreateView inflates the layout and caches its views. onActivityCreated starts
 * the load and observes it; each result goes through onForecastLoaded, which sets the loading
 * state and, for a non-null forecast, fills the views in showForecast. Pulling to refresh and the
 * reload button call different view model methods, and both rely on setLoadingState to restore the
 * visible state.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zendelix.erzgebirge.R
import com.zendelix.format.CoordinateFormatter2
import com.zendelix.format.DateFormatter
import com.zendelix.format.ElevationFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.format.PercentFormatter
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.display.Density
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.StripStringPostProcessor
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.content.verbose.WeatherIconFormatter
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.units.ValueFormatter
import com.zendelix.units.PlaceholderBuilder

class WeatherModuleFragment : ModuleFragment() {

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String, ooiType: OoiType?): WeatherModuleFragment = create(ooiId, ooiType)

        /**
         * The "ooi_id" and "ooi_type" keys written here must match the ones onCreate reads; a null
         * ooiType is stored as is and replaced with OoiType.OTHER when it is read back.
         */
        fun create(ooiId: String, ooiType: OoiType?): WeatherModuleFragment {
            val fragment = WeatherModuleFragment()
            val bundle = Bundle().apply {
                putInt("module_title_id", R.string.weather_10dayPreview)
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Kept so that showForecast can look up the tour start point view on each call, rather than
     * caching it like the other views.
     */
    private var rootView: View? = null

    /**
     * Decides whether the snowflake drawable in a day row goes on the right (true) or the left
     * (false) of the precipitation text.
     */
    private var rightToLeft: Boolean = false

    private lateinit var viewModel: WeatherViewModel

    private var ooiId: String? = null

    /**
     * Only OoiType.TOUR shows the start point altitude; the value is also passed on to the day
     * module when a row is tapped.
     */
    private var ooiType: OoiType = OoiType.OTHER

    private var unitSystem: Density = Density.DEFAULT

    /**
     * The lateinit formatters are assigned in onCreate, so showForecast must not run before
     * onCreate or it throws UninitializedPropertyAccessException.
     */
    private lateinit var altitudeFormatter: ElevationFormatter

    private lateinit var temperatureFormatter: TemperatureFormatter

    private lateinit var dateFormatter: DateFormatter

    private lateinit var timeFormatter: CoordinateFormatter2

    private lateinit var percentFormatter: PercentFormatter

    private var currentContainer: ConstraintLayout? = null

    private var currentPattern: CoordinatorLayout? = null

    private var dayContainer: LinearLayout? = null

    private var currentIcon: ImageView? = null

    private var currentTemperature: TextView? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var loadingStateView: LoadingStateView? = null

    private var temperatureGraph: TemperatureWeatherGraph? = null

    private var precipitationGraph: PrecipitationWeatherGraph? = null

    private var sunshineGraph: SunshineWeatherGraph? = null

    private var snowfallHint: LinearLayout? = null

    private var rainfallHint: LinearLayout? = null

    private var snowfallUnit: TextView? = null

    private var rainfallUnit: TextView? = null

    private var precipitationHint: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once from a boolean resource, so the value follows the resource qualifiers of the
        // current configuration.
        rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // A missing or null "ooi_type" argument falls back to OoiType.OTHER.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: OoiType.OTHER

        // ViewModelProvider(this) scopes the view model to this fragment, so the fragment's own
        // owner keeps it.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        unitSystem = Density.fromResources(resources)

        // All five formatters come from one factory built on the current context, so they share
        // its locale and unit settings.
        FormatterFactory.create(requireContext()).run {
            altitudeFormatter = createElevationFormatter()
            temperatureFormatter = createTemperatureFormatter()
            dateFormatter = createDateFormatter()
            timeFormatter = createTimeFormatter()
            percentFormatter = createPercentFormatter()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_weather_module, inflater, container)
        rootView = holder.view

        bindToolbar(rootView?.findViewById<Toolbar>(R.id.toolbar))

        rootView?.run {
            currentContainer = findViewById(R.id.weather_module_current_container)
            currentPattern = findViewById(R.id.weather_module_current_pattern)
            currentIcon = findViewById(R.id.weather_module_current_icon)
            currentTemperature = findViewById(R.id.weather_module_current_temperature)
            dayContainer = findViewById(R.id.weather_module_day_container)
            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
            loadingStateView = findViewById(R.id.loading_state)
            temperatureGraph = findViewById(R.id.temperature_weather_graph)
            precipitationGraph = findViewById(R.id.precipitation_weather_graph)
            snowfallHint = findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = findViewById(R.id.sunshine_weather_graph)
        }

        // Set a different distance trigger, so the user has to pull further
        // down in order to have the refresh layout trigger.
        swipeRefreshLayout?.setDistanceToTriggerSync(
            DisplayUtils.dpToPixelSize(requireContext(), 180f)
        )

        // The swipe gesture leads to forceRefresh, while the reload button in the loading view
        // leads to viewModel.refresh.
        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
        }

        loadingStateView?.setOnReloadClickListener {
            reload(it)
        }

        markInsetsApplied(holder.view)

        return holder.view
    }

    /**
     * The spinner turned on here is turned off only by the next setLoadingState call, which clears
     * isRefreshing whatever the state is.
     */
    private fun refresh() {
        swipeRefreshLayout?.isRefreshing = true
        viewModel.forceRefresh()
    }

    /**
     * BUSY hides the swipe layout, so the content stays hidden until a later state change makes it
     * visible again.
     */
    private fun reload(view: View) {
        setLoadingState(LoadingStateView.LoadingState.BUSY)
        viewModel.refresh()
    }

    /**
     * The content is visible only in the two IDLE states and hidden in the BUSY and ERRONEOUS
     * states; any other state leaves its visibility unchanged.
     */
    private fun setLoadingState(loadingState: LoadingStateView.LoadingState) {
        loadingStateView?.setState(loadingState)

        when (loadingState) {
            LoadingStateView.LoadingState.IDLE, LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.BUSY, LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.ERRONEOUS, LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            else -> {
            }
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id nothing is requested and the loading view keeps its initial state;
        // otherwise every value the returned data emits, for as long as lifecycleOwner is active,
        // goes to onForecastLoaded.
        ooiId?.also { id ->
            setLoadingState(LoadingStateView.LoadingState.BUSY)
            viewModel.loadForecast(id).observe(lifecycleOwner, { onForecastLoaded(it) })
        }
    }

    /**
     * A null forecast switches to ERRONEOUS; a non-null one switches to IDLE first, so the content
     * is visible by the time the views are filled.
     */
    private fun onForecastLoaded(forecast: WeatherForecast?) {
        forecast?.also {
            setLoadingState(LoadingStateView.LoadingState.IDLE)
            showForecast(forecast)

        } ?: run {
            setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
        }
    }

    private fun showForecast(forecast: WeatherForecast) {
        WeatherIconFormatter.loadIcon(
            requireContext(),
            currentIcon,
            forecast.iconBaseUrl,
            forecast.current,
            WeatherIconFormatter.IconSize.LARGE,
            unitSystem
        )

        // Only the high value of the current temperature is shown.
        currentTemperature?.text =
            temperatureFormatter.setTemperature(forecast.current.temperature.high).formatDefault()

        temperatureGraph?.setData(forecast)
        precipitationGraph?.setData(forecast)
        sunshineGraph?.setData(forecast)

        precipitationHint?.text = StripStringPostProcessor.sanitize(
            getString(R.string.weather_precipitation_probability)
        )

        snowfallUnit?.text = altitudeFormatter.formatSnowDepthUnit()
        rainfallUnit?.text = altitudeFormatter.formatRainfallUnit()

        // If the color is missing or cannot be parsed, nothing is set and the container keeps its
        // previous background.
        ColorUtils.parseColorOrNull(forecast.current?.icon?.backgroundColor)?.also { background ->
            currentContainer?.setBackgroundColor(background)
        }

        WeatherIconFormatter.loadBackgroundIcon(
            requireContext(), currentPattern, forecast.iconBaseUrl, forecast.current, unitSystem
        )

        // The altitude is shown only when it is a real number and the item is a tour; a NaN
        // altitude or any other type hides the line.
        if (!forecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            val altitudeStartPoint = altitudeFormatter.formatAltitudeAs(forecast.point.altitude)
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.text =
                PlaceholderBuilder.ofResource(requireContext(), R.string.weather_tourStartpoint)
                    .putFirst(altitudeStartPoint)
                    .text

        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
        }

        // These flags are collected across all days and decide, after the loop, which unit hints
        // stay visible.
        var hasSnowfall = false
        var hasRainfall = false

        // Clearing first means a repeated call replaces the day rows instead of adding a second
        // set below the first.
        dayContainer?.removeAllViews()
        forecast.days.forEachIndexed { i, day ->
            if (day.forecast.precipitation.snow > 0) {
                hasSnowfall = true
            }

            if (day.forecast.precipitation.rain > 0) {
                hasRainfall = true
            }

            // When the title is just the weekday, the date is shown instead, formatted with the
            // fixed value 163858; otherwise the title is shown as given.
            val dayText = if (day.title == day.weekday) {
                dateFormatter.parseDate(day.date).formatDateTime(163858)
            } else {
                day.title
            }

            // With a null parent, LayoutInflater ignores the layout_ attributes of the row's root,
            // and addView later applies the container's default layout params.
            val dayRow = layoutInflater.inflate(R.layout.view_weather_day_row, null)
            val dayTextView = dayRow.findViewById<TextView>(R.id.weather_module_day_text)
            val dayIconView = dayRow.findViewById<ImageView>(R.id.weather_module_day_icon)
            val dayTemperatureView = dayRow.findViewById<TextView>(R.id.weather_module_day_temperature)
            val dayPrecipitationView = dayRow.findViewById<TextView>(R.id.weather_module_day_precipitation)
            val daySunView = dayRow.findViewById<TextView>(R.id.weather_module_day_sun_hours)

            dayTextView.text = dayText

            WeatherIconFormatter.loadIcon(
                requireContext(),
                dayIconView,
                forecast.iconBaseUrl,
                day.forecast,
                WeatherIconFormatter.IconSize.NORMAL,
                unitSystem
            )

            WeatherIconFormatter.setLowToHighText(
                requireContext(),
                dayTemperatureView,
                day.forecast.temperature,
                temperatureFormatter,
                true
            )

            // A snowflake appears when snow is forecast, or when no precipitation is expected and
            // the high is below zero; for example, probability 0 with a high of -3 shows it even
            // though snow is 0.
            if (day.forecast.precipitation.snow > 0 || (day.forecast.precipitation.probability == 0 && day.forecast.temperature.high < 0)) {
                val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                if (rightToLeft) {
                    dayPrecipitationView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
                } else {
                    dayPrecipitationView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                }
            }

            dayPrecipitationView.text = percentFormatter
                .setPercent(day.forecast.precipitation.probability)
                .formatDefault()

            // hoursOfSun is passed to fromMinutes and formatted as a whole number.
            daySunView.text = timeFormatter
                .fromMinutes(day.forecast.main.hoursOfSun)
                .formatNumber(ValueFormatter.integer())

            // The row's index in forecast.days is passed so that the day module opens at the same
            // day.
            dayRow.setOnClickListener {
                onDayClick(i, it)
            }

            // Special treatment for weekends
            if (day.isWeekend) {
                dayRow.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_background))
            }

            dayContainer?.addView(dayRow)
        }

        // If there is no snow at all, only the snowfall hint is hidden, even when there is no rain
        // either; the rainfall hint is hidden only when there is snow but no rain. For example,
        // with snow 0 and rain 0 on every day, the rainfall hint stays visible.
        if (!hasSnowfall) {
            snowfallHint?.visibility = View.GONE

        } else if (!hasRainfall) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /**
     * Opens WeatherDayModule for the same id and type, with the tapped day's index; nothing
     * happens if ooiId is null.
     */
    private fun onDayClick(index: Int, view: View) {
        ooiId?.also { id ->
            hostCallbacks.openModule(
                WeatherDayModule.newInstance(id, null, ooiType, index), null
            )
        }
    }

}
