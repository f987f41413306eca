package com.zendelix.showcase.livedata

import android.app.Application
import android.location.Location

import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.format.withType
import com.zendelix.geo.Geocoder
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.location.LowPowerLocationLiveData
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.extensions.toLocation

/**
 * Live data holding various suggestions that can be shown in the search UI.
 * This includes, depending on the constructor parameters, the regions of the currently
 * logged in user (if any), places around the current location (reverse-geocoded) and the
 * current location itself.
 */
class SuggestionLiveData(
    application: Application,
    includeCurrentLocation: Boolean = false,
    includingSuggestionTypes: List<Suggestion.Type> = Suggestion.Type.values().toList()
) : CompositeLiveData<List<Suggestion>>(application) {

    // Suggestions for the regions of the user's profile.
    private val primarySuggestions = mutableListOf<OoiSuggestion>()

    // Suggestion for the primary region of the user's profile (if any).
    private val regionSuggestions = mutableListOf<OoiSuggestion>()

    // Suggestions derived from the client location.
    private val searchSuggestions = mutableListOf<Suggestion>()

    /**
     * Set while a reverse geocode is running so further location updates do not start a second
     * lookup.
     */
    private var loading = false

    init {
        // Follow the current user to suggest the regions of the profile.
        if (includingSuggestionTypes.contains(Suggestion.Type.REGION)) {
            // Region suggestions are followed only when REGION is among the requested types;
            // otherwise both region lists stay empty.
            addSource(UserProfileLiveData.getInstance(application)) { user: User? ->

                if (user == null) {
                    // Unset all region suggestions
                    regionSuggestions.clear()
                    primarySuggestions.clear()
                    // Order of the list is always user regions, then the primary region, then
                    // location-derived suggestions.
                    value = primarySuggestions + regionSuggestions + searchSuggestions
                } else {

                    // Update primary region suggestion
                    val firstSuggestion = regionSuggestions.firstOrNull()
                    val primaryRegion = user.primaryRegion
                    // Rebuilt only when the primary region id changes, so repeated user emissions
                    // with the same region do not republish.
                    if (firstSuggestion?.id != primaryRegion?.id) {

                        // Remove old primary region suggestion.
                        regionSuggestions.clear()

                        // Add new one if available
                        user.primaryRegion?.let { region ->
                            regionSuggestions += OoiSuggestion.builder()
                                .type(Suggestion.Type.REGION)
                                .id(region.id)
                                .title(region.title)
                                .build()
                        }

                        value = primarySuggestions + regionSuggestions + searchSuggestions
                    }

                    // Update regions suggestions
                    val ids = user.regions?.map { it.id }
                    // Comparing id lists keeps snippets from being reloaded on every user
                    // emission; a null region list differs from an empty one, so it also clears
                    // the suggestions.
                    if (ids != primarySuggestions.map { it.id }) {

                        // Clear old suggestions.
                        primarySuggestions.clear()
                        value = primarySuggestions + regionSuggestions + searchSuggestions

                        // Try to load snippets of the user's regions.
                        user.regions?.let { regions ->
                            client.contents().loadRegionSnippets(regions.map { it.id }).async {
                                // Snippets arrive later and are appended; if the regions change
                                // again before an older load returns, that older result is
                                // appended too.
                                addSnippetSuggestions(it)
                            }
                        }
                    }
                }
            }
        }

        // Reverse-geocode the location once to suggest places around it.
        addSource(LowPowerLocationLiveData.getInstance(application)) { location: Location? ->
            if (searchSuggestions.isEmpty() && !loading && location != null) {

                // Outside of the region bounds, the default location is looked up instead.
                val regionBounds = OAApplication.getAppState(application)?.regionBounds
                val defaultLocation = OAApplication.getAppState(application)?.defaultLocation
                val locationForLookup =
                    if (regionBounds != null && !regionBounds.contains(location.toApiLocation()) && defaultLocation != null) defaultLocation.toLocation() else location
                loading = true
                val geocoder = Geocoder.create()
                    .withGeocoder(NominatimGeocoder(application))
                    .withGeocoder(ValidatingReverseGeocoder())
                // Geocoding runs off the main thread; the result is applied in the async callback.
                client.util().block<GeocodedAddress?> { reverseGeocode(geocoder, locationForLookup) }.async { geocodedAddress: GeocodedAddress? ->
                        applyGeocodeResult(
                            includingSuggestionTypes,
                            includeCurrentLocation,
                            regionBounds,
                            location,
                            application,
                            geocodedAddress
                        )
                    }
            }
        }
    }

    /**
     * A null snippet list still republishes the combined value without adding anything.
     */
    private fun addSnippetSuggestions(regionSnippets: List<RegionSnippet>?) {
        regionSnippets?.forEach { regionSnippet ->
            primarySuggestions += OoiSuggestion.builder()
                .type(Suggestion.Type.REGION)
                .id(regionSnippet.id)
                .title(regionSnippet.title)
                .build()
        }
        value = primarySuggestions + regionSuggestions + searchSuggestions
    }

    // Perform the reverse geocoding. Runs in the background.
    private fun reverseGeocode(geocoder: Geocoder, location: Location): GeocodedAddress? {
        return geocoder.reverseGeocode(location)
    }

    // Add the suggestions to the live data.
    private fun applyGeocodeResult(
        includingSuggestionTypes: List<Suggestion.Type>,
        includeCurrentLocation: Boolean,
        regionBounds: BoundingBox?,
        location: Location,
        application: Application,
        geocodedAddress: GeocodedAddress?
    ) {
        // Cleared before refilling so a repeated result never doubles entries; resetting loading
        // allows a later location to trigger a new lookup only while the list stays empty.
        searchSuggestions.clear()
        loading = false

        // Add suggestions to list (if we have any)
        if (geocodedAddress != null && includingSuggestionTypes.contains(Suggestion.Type.SEARCH)) {
            // Entries go from broad to narrow: state, county, town; empty parts are skipped.
            if (!geocodedAddress.state.isNullOrEmpty()) {
                searchSuggestions += SearchSuggestion.builder()
                    .title(geocodedAddress.state)
                    .build()
            }
            if (!geocodedAddress.county.isNullOrEmpty()) {
                searchSuggestions += SearchSuggestion.builder()
                    .title(geocodedAddress.county)
                    .build()
            }
            if (!geocodedAddress.city.isNullOrEmpty()) {
                searchSuggestions += SearchSuggestion.builder()
                    .title(geocodedAddress.city)
                    .build()
            }
        }

        // Add location suggestion as well (if inside of the bounds)
        if (includeCurrentLocation
            && includingSuggestionTypes.contains(Suggestion.Type.LOCATION)
            && (regionBounds == null || regionBounds.contains(location.toApiLocation()))
        ) {
            // The current location is suggested only inside the region bounds, or when there are
            // no bounds; the actual location is used, not the lookup location.
            searchSuggestions += LocationSuggestion.builder()
                .title(application.resources.getString(R.string.current_location))
                .point(
                    ApiLocation.builder()
                        .latitude(location.latitude)
                        .longitude(location.longitude)
                        .build()
                )
                .subtitle(
                    FormatterFactory.create(application)
                        .createCoordinateFormatter()
                        .withCoordinates(location.latitude, location.longitude)
                        .withType()
                )
                .build()
        }

        value = primarySuggestions + regionSuggestions + searchSuggestions
    }
}
