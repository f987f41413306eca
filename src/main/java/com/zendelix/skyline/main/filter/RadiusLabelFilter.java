/*
 * Hides labels of places farther than a fixed straight-line distance from the user; a NaN radius
 * turns the filter off.
 */
package com.zendelix.skyline.main.filter;

import android.location.Location;

import com.zendelix.location3.Place;

public class RadiusLabelFilter implements LabelFilter {

    private double mRadius = Double.NaN;

    public RadiusLabelFilter(double range) {
        mRadius = range;
    }

    @Override
    public boolean isFiltered(Location currentPos, Place vrObject) {
        if (Double.isNaN(mRadius)) {
            return false;
        }

        // Distance in metres from Location.distanceTo; a place exactly at the radius stays
        // visible.
        return (currentPos.distanceTo(vrObject.getLocation()) > mRadius);
    }
}
