package com.zendelix.sdk;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ApiLocation;

/**
 * Supplies the device's location to requests that are sent with one, see
 * {@link Configuration#getLocationDataSource()}.
 */
public interface LocationDataSource {

    /**
     * Returns the current location, or null when none is known.
     */
    @Nullable
    ApiLocation queryLocation();
}
