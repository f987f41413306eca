/*
 * Waypoint labels on a route are always shown, drawn centered and unrotated, and placed just above
 * the looked-up terrain elevation.
 */
package com.zendelix.skyline.main.viewmodels;

import android.content.Context;
import android.location.Location;

import com.zendelix.location3.GeoPoint;

public class VERouteWaypointMarkerViewModel extends VEBaseMarkerViewModel<GeoPoint> {
    public VERouteWaypointMarkerViewModel(Context context, GeoPoint object) {
        super(context, object);
    }

    @Override
    public boolean isVisibilityEnforced() {
        return true;
    }

    @Override
    protected void updateAltitude(Location routePointLocation){
        super.updateAltitude(routePointLocation);
        // Adds one to a successful lookup. A NaN stays NaN, so the base class retries the lookup.
        mapAltitude++;
    }

    @Override
    public int getHorizontalAlignment() {
        return HORIZONTAL_ALIGN_CENTER;
    }

    @Override
    public float getRotation() {
        return 0;
    }

    @Override
    public int getVerticalAlignment() {
        return VERTICAL_ALIGN_TOP;
    }
}
