/*
 * Shows a three-day weather teaser for one OOI in a ThreeColumnTeaserView. onCreate reads the id
 * and type that newInstance stores in the arguments, then gets the view model, density and
 * temperature formatter. onCreateView builds the teaser, and onActivityCreated starts the forecast
 * load, whose observed result goes to onForecastLoaded. That method fills the three columns and,
 * for non-tour types, asks for the city of the forecast point. Every column and the action button
 * open WeatherModuleFragment for the same id and type.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.display.Density
import com.zendelix.geo.GeocodedAddress
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.membership.OaxClientFragment
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.modules.WeatherModuleFragment

class WeatherFragment : OaxClientFragment() {

    private lateinit var viewModel: WeatherViewModel

    private var ooiId: String? = null

    private lateinit var temperatureFormatter: TemperatureFormatter

    private var weatherView: ThreeColumnTeaserView? = null

    private var ooiType: OoiType = OoiType.OTHER

    private var units: Density = Density.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // The arguments must hold an OoiType under "ooi_type", as newInstance writes it; without
        // one, this non-null cast throws.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType

        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        // Read once here and passed to each icon load in showForecast.
        units = Density.fromResources(resources)

        temperatureFormatter = FormatterFactory.FACTORY.create(requireContext()).createTemperatureFormatter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The reload listener shows the busy state first, so the user sees progress while the view
        // model refreshes.
        weatherView = ThreeColumnTeaserView(requireContext()).apply {
            setLoadingStateOnReloadClickListener {
                weatherView?.setProgressState(LoadingStateView.LoadingState.BUSY)
                viewModel.refresh()
            }
        }

        weatherView?.setTitle(resources.getString(R.string.weather))

        return weatherView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id nothing is requested, and the teaser keeps the state it was built with.
        ooiId?.let { id ->
            weatherView?.setProgressState(LoadingStateView.LoadingState.BUSY)
            viewModel.loadForecast(id).observe(lifecycleOwner) { onForecastLoaded(it) }
        }
    }

    private fun onForecastLoaded(forecast: WeatherForecast?) {
        // The teaser shows three days, so fewer days count as a failed load
        if (forecast != null && forecast.days.size >= 3) {
            weatherView?.setProgressState(LoadingStateView.LoadingState.IDLE)

            showForecast(forecast)

            // Tours skip the city lookup, so for them the additional text is never set.
            if (ooiType != OoiType.TOUR) {
                val point = forecast.point
                viewModel.loadLocationForecast(point)
                    .observe(lifecycleOwner) { onLocationLoaded(it) }
            }
        } else {
            // Failure hides the fragment's whole view and also marks the teaser as erroneous.
            view?.visibility = View.GONE
            weatherView?.setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
        }
    }

    private fun onLocationLoaded(address: GeocodedAddress?) {
        val city = address?.city

        // isNullOrEmpty treats a missing address, a missing city and an empty city the same way,
        // and clears the extra text in each case.
        if (city.isNullOrEmpty()) {
            weatherView?.setAdditionalTextOrHide(null)
        } else {
            // The city fills the placeholder in the weather_for string.
            weatherView?.setAdditionalTextOrHide(
                PlaceholderBuilder.ofResource(
                    requireContext(),
                    R.string.weather_for
                )
                    .putValue(city).text
            )
        }
    }

    private fun showForecast(forecast: WeatherForecast) {
        // Depends on onForecastLoaded having checked for at least three days. Any days beyond the
        // third are ignored.
        val day1 = forecast.days[0].forecast
        val day2 = forecast.days[1].forecast
        val day3 = forecast.days[2].forecast

        // All three icons use the same base URL, NORMAL size and the density read in onCreate;
        // only the target view and the day change.
        WeatherIconFormatter.loadIcon(
            requireContext(),
            weatherView?.firstIcon,
            forecast.iconBaseUrl,
            day1,
            WeatherIconFormatter.IconSize.NORMAL,
            units
        )
        WeatherIconFormatter.loadIcon(
            requireContext(),
            weatherView?.secondIcon,
            forecast.iconBaseUrl,
            day2,
            WeatherIconFormatter.IconSize.NORMAL,
            units
        )
        WeatherIconFormatter.loadIcon(
            requireContext(),
            weatherView?.thirdIcon,
            forecast.iconBaseUrl,
            day3,
            WeatherIconFormatter.IconSize.NORMAL,
            units
        )

        // The first two columns get fixed labels from resources, while the third takes the day's
        // own title. The false flag goes to buildLowToHighText unchanged for every day.
        weatherView?.setFirstItem(
            resources.getString(R.string.today),
            WeatherIconFormatter.buildLowToHighText(
                requireContext(),
                day1.temperature,
                temperatureFormatter,
                false
            )
        ) {
            loadOoi()
        }
        weatherView?.setSecondItem(
            resources.getString(R.string.tomorrow),
            WeatherIconFormatter.buildLowToHighText(
                requireContext(),
                day2.temperature,
                temperatureFormatter,
                false
            )
        ) {
            loadOoi()
        }
        weatherView?.setThirdItem(
            forecast.days[2].title,
            WeatherIconFormatter.buildLowToHighText(
                requireContext(),
                day3.temperature,
                temperatureFormatter,
                false
            )
        ) {
            loadOoi()
        }
        // The action button leads to the same weather module as a click on any column.
        weatherView?.setActionButton(resources.getString(R.string.forecast)) {
            loadOoi()
        }
    }

    // Opens the full weather module for the current OOI
    private fun loadOoi() {
        // With no id, clicks on the columns and the button do nothing.
        ooiId?.let { id ->
            hostCallbacks.showFragment(
                WeatherModuleFragment.newInstance(id, ooiType),
                null
            )
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            ooiId: String,
            ooiType: OoiType
        ): WeatherFragment = WeatherFragment().apply {
            // These keys must match the ones read in onCreate.
            val args = Bundle().apply {
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
            }
            arguments = args
        }
    }
}
