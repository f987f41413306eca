/*
 * Reads the device's current location through LocationProvider and converts it into an
 * ApiLocation, returning null when no location is available.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.location.Location;

import com.zendelix.framework.LocationProvider;
import com.zendelix.sdk.objects.ApiLocation;

class OALocationDataSource
        implements LocationDataSource {

    private final Context mContext;

    OALocationDataSource(Context context) {
        // Stores the application context rather than the caller's.
        mContext = context.getApplicationContext();
    }

    @Override
    public ApiLocation queryLocation() {
        Location location = LocationProvider.getLocation(mContext);
        if (location == null) {
            return null;
        }

        ApiLocation.Builder builder = ApiLocation.builder()
                .latitude(location.getLatitude())
                .longitude(location.getLongitude());

        // Altitude is set only when the fix has one.
        if (location.hasAltitude()) {
            builder.altitude(location.getAltitude());
        }

        return builder.build();
    }

}
