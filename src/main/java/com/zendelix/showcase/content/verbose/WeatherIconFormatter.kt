/*
 * Turns Forecast and Temperature data into view content: icon URLs and image loads, temperature
 * text with optional coloring, a low-to-high range string and accessibility descriptions for
 * weather codes. Icon URLs keep only the scheme, authority and path of a base URL and append one
 * file-name segment built from the icon code's raw value, a size number and the density suffix.
 * loadIcon and loadBackgroundIcon pass those URLs to OAGlide, and the background load goes through
 * TiledBackgroundTarget so the pattern repeats across the layout. Temperature binding relies on
 * formatTemperature returning an empty string when there is no formatter, which then hides the
 * view.
 */
package com.zendelix.showcase.content.verbose

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.TemperatureFormatter
import com.zendelix.framework.display.Density
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon.Code
import com.zendelix.sdk.objects.weather.Temperature
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.setTextWithLinks
import com.zendelix.units.PlaceholderBuilder

object WeatherIconFormatter {

    /**
     * The size number is concatenated into the icon file name; for example, MEDIUM puts 125
     * between the code's raw value and the density suffix.
     */
    enum class IconSize(val size: Int) {
        NORMAL(100),
        MEDIUM(125),
        LARGE(150),
    }

    /**
     * The base path loses its leading slash before being appended, and the base URL's query and
     * fragment are not carried over, so the result is scheme, authority, base path, then raw value
     * + size + density suffix as the last segment.
     */
    fun buildIconUrl(iconBaseUrl: String, forecast: Forecast, size: IconSize, density: Density): String {
        val uriBase = Uri.parse(iconBaseUrl)
        return UriBuilder()
            .scheme(uriBase.scheme)
            .authority(uriBase.authority)
            .appendPath(uriBase.path?.removePrefix("/"))
            .appendPath("${forecast.icon.code.mRawValue}${size.size}${density.suffix}")
            .build()
            .toString()
    }

    fun loadIcon(context: Context, view: ImageView?, iconBaseUrl: String, forecast: Forecast, size: IconSize, density: Density) {
        // A null view makes the call a no-op, so no string lookup or image request happens.
        if (view == null) return

        // The description is set before the load starts, so it is present even while the image is
        // still loading.
        view.contentDescription = context.getString(getWeatherCodeStringRes(forecast.icon.code))
        val iconUrl = buildIconUrl(iconBaseUrl, forecast, size, density)
        OAGlide.with(context).load(iconUrl).into(view)
    }

    /**
     * Same layout as buildIconUrl, but the file name starts with Pattern and the size is always
     * NORMAL's 100, whatever size the caller uses elsewhere.
     */
    fun buildPatternIconUrl(iconBaseUrl: String, forecast: Forecast, density: Density): String {
        val uriBase = Uri.parse(iconBaseUrl)
        return UriBuilder()
            .scheme(uriBase.scheme)
            .authority(uriBase.authority)
            .appendPath(uriBase.path?.removePrefix("/"))
            .appendPath("Pattern${forecast.icon.code.mRawValue}${IconSize.NORMAL.size}${density.suffix}")
            .build()
            .toString()
    }

    /**
     * With a null layout no request is started; otherwise the loaded image is handed to
     * TiledBackgroundTarget instead of an ImageView.
     */
    fun loadBackgroundIcon(context: Context, layout: CoordinatorLayout?, iconBaseUrl: String, forecast: Forecast, density: Density) {
        if (layout == null) return

        val iconUrl = buildPatternIconUrl(iconBaseUrl, forecast, density)
        OAGlide.with(context)
            .load(iconUrl)
            .into(TiledBackgroundTarget(layout))
    }

    /**
     * A null formatter yields an empty string, which callers treat as "no value".
     */
    fun formatTemperature(temperature: Int, formatter: TemperatureFormatter?): String {
        return formatter?.setTemperature(temperature)?.formatDefault() ?: ""
    }

    fun bindTemperatureView(view: TextView?, context: Context, temperature: Int, temperatureFormatter: TemperatureFormatter?, colored: Boolean) {
        val formattedValue = formatTemperature(temperature, temperatureFormatter)
        // The view is only filled when formatting produced text; otherwise the else branch hides
        // it, and the safe call there keeps a null view from failing.
        if (formattedValue != "" && view != null) {
            view.text = formattedValue
            if (colored) {
                // Color bands are below zero, 0 to 14, 15 to 29, and 30 or more; for example, 14
                // gives the low color and 15 the mid color.
                view.setTextColor(
                    when (temperature) {
                        in Int.MIN_VALUE..-1 -> ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
                        in 0..14 -> ContextCompat.getColor(context, R.color.weather_temperature_low)
                        in 15..29 -> ContextCompat.getColor(context, R.color.weather_temperature_mid)
                        else -> ContextCompat.getColor(context, R.color.weather_temperature_high)
                    }
                )
            }
        } else {
            view?.visibility = View.GONE
        }
    }

    /**
     * The high value fills the first placeholder of low_to_high and the low value fills the
     * second; the variable named highText is built from the low temperature, not the high one.
     */
    fun buildLowToHighText(context: Context, temperature: Temperature, temperatureFormatter: TemperatureFormatter, highlightLow: Boolean): String {
        val high = temperatureFormatter.setTemperature(temperature.high).formatTemperature()
        val low = temperatureFormatter.setTemperature(temperature.low).formatTemperature()
        val highText = low.let {
            // When highlightLow is true, the low value is wrapped in strong tags inside the
            // returned string, which setLowToHighText passes on to setTextWithLinks.
            if (highlightLow) {
                "<strong>$it</strong>"
            } else {
                it
            }
        }
        return PlaceholderBuilder.ofResource(context, R.string.low_to_high)
            .putFirst(high)
            .putSecond(highText)
            .text
    }

    fun setLowToHighText(context: Context, view: TextView?, temperature: Temperature, temperatureFormatter: TemperatureFormatter, highlightLow: Boolean) {
        // A null view returns before any formatting or resource lookup is done.
        view ?: return

        val text = buildLowToHighText(context, temperature, temperatureFormatter, highlightLow)
        view.setTextWithLinks(text)
    }

    /**
     * Day and night variants of a code share one description, except SUNNY and SUNNY_NIGHT, which
     * have separate strings. Because the when has no else branch, every Code value has to be
     * listed here.
     */
    fun getWeatherCodeStringRes(weatherCode: Code): Int {
        return when (weatherCode) {
            Code.CLOUD_BRIGHT_RAIN_DRIZZLE, Code.CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT -> R.string.WeatherCode_CloudBrightRainDrizzle
            Code.CLOUD_BRIGHT_RAIN_EASY, Code.CLOUD_BRIGHT_RAIN_EASY_NIGHT -> R.string.WeatherCode_CloudBrightRainEasy
            Code.CLOUD_BRIGHT_RAIN_HARD, Code.CLOUD_BRIGHT_RAIN_HARD_NIGHT -> R.string.WeatherCode_CloudBrightRainHard
            Code.CLOUD_BRIGHT_RAIN_SNOW_EASY, Code.CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT -> R.string.WeatherCode_CloudBrightRainSnowEasy
            Code.CLOUD_BRIGHT_RAIN_SNOW_HARD, Code.CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT -> R.string.WeatherCode_CloudBrightRainSnowHard
            Code.CLOUD_BRIGHT_SNOW_DRIZZLE, Code.CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT -> R.string.WeatherCode_CloudBrightSnowDrizzle
            Code.CLOUD_BRIGHT_SNOW_EASY, Code.CLOUD_BRIGHT_SNOW_EASY_NIGHT -> R.string.WeatherCode_CloudBrightSnowEasy
            Code.CLOUD_BRIGHT_SNOW_HARD, Code.CLOUD_BRIGHT_SNOW_HARD_NIGHT -> R.string.WeatherCode_CloudBrightSnowHard
            Code.CLOUD_THUNDER_RAIN, Code.CLOUD_THUNDER_RAIN_NIGHT -> R.string.WeatherCode_CloudThunderRain
            Code.CLOUD_THUNDER_RAIN_SNOW, Code.CLOUD_THUNDER_RAIN_SNOW_NIGHT -> R.string.WeatherCode_CloudThunderRainSnow
            Code.CLOUD_THUNDER_SNOW, Code.CLOUD_THUNDER_SNOW_NIGHT -> R.string.WeatherCode_CloudThunderSnow
            Code.CLOUDY_BRIGHT, Code.CLOUDY_BRIGHT_NIGHT -> R.string.WeatherCode_CloudyBright
            Code.SUN_BRIGHT_CLOUD, Code.SUN_BRIGHT_CLOUD_NIGHT -> R.string.WeatherCode_SunBrightCloud
            Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE, Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT -> R.string.WeatherCode_SunCloudBrightRainDrizzle
            Code.SUN_CLOUD_BRIGHT_RAIN_EASY, Code.SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT -> R.string.WeatherCode_SunCloudBrightRainEasy
            Code.SUN_CLOUD_BRIGHT_RAIN_HARD, Code.SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT -> R.string.WeatherCode_SunCloudBrightRainHard
            Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY, Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT -> R.string.WeatherCode_SunCloudBrightRainSnowEasy
            Code.SUN_CLOUD_BRIGHT_RAIN_SNOW, Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT -> R.string.WeatherCode_SunCloudBrightRainSnow
            Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE, Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowDrizzle
            Code.SUN_CLOUD_BRIGHT_SNOW_EASY, Code.SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowEasy
            Code.SUN_CLOUD_BRIGHT_SNOW_HARD, Code.SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowHard
            Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER, Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT -> R.string.WeatherCode_SunCloudBrightRainThunder
            Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER, Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT -> R.string.WeatherCode_SunCloudBrightRainSnowThunder
            Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER, Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowThunder
            Code.SUN_CLOUDY_BRIGHT, Code.SUN_CLOUDY_BRIGHT_NIGHT -> R.string.WeatherCode_SunCloudyBright
            Code.SUNNY -> R.string.WeatherCode_Sunny
            Code.SUNNY_NIGHT -> R.string.WeatherCode_Sunny_Night
        }
    }
}
