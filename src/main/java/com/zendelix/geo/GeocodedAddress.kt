package com.zendelix.geo

import android.location.Location

/**
 * Stores address data that has been geocoded, i.e. the result of reverse geocoding.
 */
class GeocodedAddress
/**
 * Instantiates a new geocoded address. Uses the following parameters to populate the address:
 *
 * @param latitude of the location
 * @param longitude of the location
 * @param altitude of the location, if it is available. Pass Double.NaN otherwise.
 */
private constructor(val latitude: Double, val longitude: Double, val altitude: Double) {

  // Set only through the builder. Null means the value was not provided.
  var name: String? = null
    private set
  var country: String? = null
    private set
  var state: String? = null
    private set
  var county: String? = null
    private set
  var postcode: String? = null
    private set
  var city: String? = null
    private set
  var road: String? = null
    private set
  var houseNumber: String? = null
    private set

  // A location without altitude gets NaN, which hasAltitude() later recognises as "no altitude".
  constructor(
      location: Location
  ) : this(
      location.latitude,
      location.longitude,
      if (location.hasAltitude()) location.altitude else Double.NaN)

  /**
   * Validates the parameters to check whether they represent valid geographic coordinates.
   *
   * @return True if the parameters are valid, false otherwise.
   */
  val isValid: Boolean
    get() = latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180

  /**
   * Checks whether the geocoded address has an altitude value.
   *
   * @return True if an altitude property exists, false otherwise.
   */
  fun hasAltitude(): Boolean {
    // NaN never equals itself, so an equality check could not detect a missing altitude. The isNaN
    // test is required.
    return !java.lang.Double.isNaN(altitude)
  }

  // Builds an address field by field. Every field left unset stays null in the result.
  class GeocodedAddressBuilder
  /**
   * Instantiates a new geocoded address builder.
   *
   * @param latitude of the location that is passed to the builder
   * @param longitude of the location that is passed to the builder
   * @param altitude of the location, if it is available; defaults to Double.NaN
   */
  (
      private val latitude: Double,
      private val longitude: Double,
      private val altitude: Double = Double.NaN
  ) {

    // These mirror the address fields and are copied one by one in build().
    private var name: String? = null
    private var country: String? = null
    private var state: String? = null
    private var county: String? = null
    private var postcode: String? = null
    private var city: String? = null
    private var road: String? = null
    private var houseNumber: String? = null

    fun setName(name: String?): GeocodedAddressBuilder {
      this.name = name
      return this
    }

    fun setCountry(country: String?): GeocodedAddressBuilder {
      this.country = country
      return this
    }

    fun setState(state: String?): GeocodedAddressBuilder {
      this.state = state
      return this
    }

    fun setCounty(county: String?): GeocodedAddressBuilder {
      this.county = county
      return this
    }

    fun setPostcode(postcode: String?): GeocodedAddressBuilder {
      this.postcode = postcode
      return this
    }

    fun setCity(city: String?): GeocodedAddressBuilder {
      this.city = city
      return this
    }

    fun setRoad(road: String?): GeocodedAddressBuilder {
      this.road = road
      return this
    }

    fun setHouseNumber(houseNumber: String?): GeocodedAddressBuilder {
      this.houseNumber = houseNumber
      return this
    }

    /**
     * Creates a geocoded address from the data that was passed to this builder.
     *
     * @return a geocoded address
     */
    fun build(): GeocodedAddress {
      // The private setters on the address are reachable only from inside this class, which is why
      // the builder assigns them here.
      val address = GeocodedAddress(latitude, longitude, altitude)
      address.name = name
      address.country = country
      address.state = state
      address.county = county
      address.postcode = postcode
      address.city = city
      address.road = road
      address.houseNumber = houseNumber
      return address
    }
  }

  companion object {

    /**
     * The altitude is left at its default, NaN, so hasAltitude() reports false for addresses made
     * through this path.
     */
    fun builder(latitude: Double, longitude: Double): GeocodedAddressBuilder {
      return GeocodedAddressBuilder(latitude, longitude)
    }
  }
}
