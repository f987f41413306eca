/*
 * Builds a display name for a bounding box by reverse geocoding its centre through a
 * Nominatim-backed Geocoder, using a search radius derived from the box, and falls back to
 * formatted coordinates when no usable name is returned.
 */
package com.zendelix.showcase.geo;

import android.content.Context;
import android.location.Location;

import com.zendelix.format.FormatterFactory;
import com.zendelix.geo.BoundingBox2;
import com.zendelix.geo.GeoDistance;
import com.zendelix.geo.GeocodedAddress;
import com.zendelix.geo.Geocoder;
import com.zendelix.geo.NominatimGeocoder;
import com.zendelix.converter.ConverterFactory;

public class LocationNameResolver
{
    public static String resolveName(final Context context, final BoundingBox2 bb2)
    {
        String name = null;

        final Location location = bb2.center();
        // The radius from GeoDistance is truncated to an int before it is passed to the geocoder.
        final GeocodedAddress reverseGeocoded = createPlaceFinder(context).reverseGeocode(location, (int) GeoDistance.radius(bb2));
        if (reverseGeocoded != null) {
            // Above the 200 threshold the city is preferred over the place name, and otherwise the
            // name is preferred over the city. A null or empty first choice falls to the second,
            // and an empty result then falls to the country.
            if (ConverterFactory.getAreaConverter().squareMetersToSquareKilometers(GeoDistance.diagonal(bb2)) > 200.0d) {
                // Larger area
                if (reverseGeocoded.getCity() != null && !reverseGeocoded.getCity().isEmpty()) {
                    name = reverseGeocoded.getCity();
                }
                else {
                    name = reverseGeocoded.getName();
                }
            }
            else {
                // Smaller area
                if (reverseGeocoded.getName() != null && !reverseGeocoded.getName().isEmpty()) {
                    name = reverseGeocoded.getName();
                }
                else {
                    name = reverseGeocoded.getCity();
                }
            }

            // Fall back to the country
            if (name == null || name.isEmpty()) {
                name = reverseGeocoded.getCountry();
            }
        }

        // When geocoding yields no usable name, the centre coordinates are formatted with the
        // context's coordinate formatter instead.
        if (name == null || name.isEmpty()) {
            name = FormatterFactory.fromContext(context).createCoordinateFormatter().withCoordinates(location.getLatitude(), location.getLongitude()).formatDefault();
        }

        return name;
    }

    private static Geocoder createPlaceFinder(final Context context)
    {
        // A new geocoder is built on every resolveName call.
        return Geocoder.builder().setGeocoder(new NominatimGeocoder(context));
    }
}
