/*
 * Reverse-geocodes a Location by sending an HTTP request to a Nominatim server and mapping the
 * JSON reply onto a GeocodedAddress. reverseGeocode builds the query URL, and fetchResponse
 * downloads the body as bytes using timeouts from a TimeoutProvider. parseResponse then decodes
 * those bytes as UTF-8, and parseAddress picks out the address fields. A failure at any step is
 * printed and becomes a null result rather than an exception.
 */
package com.zendelix.geo

import android.content.Context
import android.location.Location
import android.util.Log
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.display.StreamUtils
import com.zendelix.framework.display.StringUtils.isNotEmpty
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * An online geocoder that uses a Nominatim server for reverse geocoding.
 */
class NominatimGeocoder : ReverseGeocoder {
  /**
   * Supplies the connect and read timeouts for each request, in milliseconds as HttpURLConnection
   * expects.
   */
  private val timeoutProvider: TimeoutProvider

  constructor(mTimeoutProvider: TimeoutProvider) {
    this.timeoutProvider = mTimeoutProvider
  }

  constructor(context: Context) {
    timeoutProvider = ContextTimeoutProvider(context)
  }

  override fun reverseGeocode(location: Location, zoom: Int): GeocodedAddress? {
    val url = StringBuilder("https://nominatim.openstreetmap.org/reverse?")
    url.append("format=json&accept-language=")
    url.append(Locale.getDefault().language)
    url.append("&lat=")
    // StringBuilder.append(Double) does not depend on the locale, so coordinates always use a dot
    // as the decimal separator.
    url.append(location.latitude)
    url.append("&lon=")
    url.append(location.longitude)
    url.append("&zoom=")
    url.append(zoom)
    url.append("&addressdetails=1")
    url.append("&email=info@app.example")

    Log.d(this::class.java.name, "reverse geocoder request: $url")

    return parseResponse(fetchResponse(url))
  }

  private fun fetchResponse(url: StringBuilder): ByteArray? {
    var response: ByteArray? = null
    try {
      val uc = URL(url.toString()).openConnection() as HttpURLConnection
      uc.connectTimeout = timeoutProvider.getConnectTimeout()
      uc.readTimeout = timeoutProvider.getReadTimeout()
      // The stream is closed and the connection disconnected whether or not the copy succeeds.
      val message = ByteArrayOutputStream()
      try {
        // An error status makes getInputStream throw IOException, so such replies also yield null.
        val inputStream = uc.inputStream
        try {
          StreamUtils.copy(inputStream, message)
        } finally {
          StreamUtils.close(inputStream)
        }
      } finally {
        uc.disconnect()
      }
      // Reached only after the copy completes, so any earlier exception leaves response null.
      response = message.toByteArray()
      StreamUtils.close(message)
    } catch (e: MalformedURLException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return response
  }

  private fun parseResponse(response: ByteArray?): GeocodedAddress? {
    if (response == null) {
      return null
    }

    var address: GeocodedAddress? = null
    try {
      val string = String(response, Charsets.UTF_8)
      // A body that is not a JSON object throws JSONException, and the result is null.
      address = parseAddress(JSONObject(string))
    } catch (e: UnsupportedEncodingException) {
      e.printStackTrace()
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    return address
  }

  private fun parseAddress(json: JSONObject): GeocodedAddress? {
    var address: GeocodedAddress?
    try {
      // getJSONObject and getDouble throw when address, lat or lon is missing, which makes the
      // whole result null. The returned coordinates come from the reply, not from the request.
      val jsonAddress = json.getJSONObject("address")
      val latitude = json.getDouble("lat")
      val longitude = json.getDouble("lon")
      // optString returns an empty string rather than null for absent keys, so every field below
      // is non-null.
      val name = json.optString("display_name")
      val road = jsonAddress.optString("road")
      val houseNumber = jsonAddress.optString("house_number")
      var city = jsonAddress.optString("city")
      val postcode = jsonAddress.optString("postcode")
      val county = jsonAddress.optString("county")
      val state = jsonAddress.optString("state")
      val country = jsonAddress.optString("country")
      // City falls back to town, then village, then hamlet, keeping the first non-empty value.
      if (!isNotEmpty(city)) {
        city = jsonAddress.optString("town")
      }
      if (!isNotEmpty(city)) {
        city = jsonAddress.optString("village")
      }
      if (!isNotEmpty(city)) {
        city = jsonAddress.optString("hamlet")
      }
      val builder = GeocodedAddress.builder(latitude, longitude)
      // The first comma-separated piece of display_name becomes the name only if it differs from
      // the house number, road, city and postcode. For example, "12, Main Street" with
      // house_number "12" sets no name. Pieces are not trimmed, and an empty display_name splits
      // into no pieces.
      val split = name.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
      if (split.isNotEmpty()) {
        val firstString = split[0]
        if (isNotEmpty(firstString)
            && (!isNotEmpty(houseNumber) || firstString != houseNumber)
            && (!isNotEmpty(road) || firstString != road)
            && (!isNotEmpty(city) || firstString != city)
            && (!isNotEmpty(postcode) || firstString != postcode)) {
          builder.setName(firstString)
        }
      }

      address = builder.setCountry(country)
          .setState(state)
          .setCounty(county)
          .setPostcode(postcode)
          .setCity(city)
          .setRoad(road)
          .setHouseNumber(houseNumber)
          .build()
    } catch (e: JSONException) {
      address = null
      e.printStackTrace()
    }

    return address
  }

  private class ContextTimeoutProvider(private val context: Context) : TimeoutProvider {

    override fun getConnectTimeout(): Int {
      return NetworkUtils.getTimeout(context)
    }

    override fun getReadTimeout(): Int {
      return NetworkUtils.getTimeout(context)
    }
  }
}
