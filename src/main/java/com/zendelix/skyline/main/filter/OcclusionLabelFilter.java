/*
 * Hides labels of places judged to be blocked by terrain. It looks up the ground elevation at the
 * user and at the place and passes both to a height solver. Points that belong to a route, and
 * empty places, are never filtered.
 */
package com.zendelix.skyline.main.filter;

import android.location.Location;

import com.zendelix.cache.ElevationService;
import com.zendelix.cache.HeightUtils;
import com.zendelix.location3.EmptyPlace;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Place;

public class OcclusionLabelFilter implements LabelFilter {


    private static final int SIZE_OF_MOUNTAIN = 150;

    @Override
    public boolean isFiltered(Location currentPos, Place vrObject) {
        if (vrObject instanceof GeoPoint && vrObject.getRoute() != null)
            return false;

        if (vrObject instanceof EmptyPlace) {
            return false;
        }

        Location targetLocation = vrObject.getLocation();
        double elevationFrom = ElevationService.getInstance().getElevation(currentPos, true);
        double elevationTo = ElevationService.getInstance().getElevation(targetLocation, true);

        // targets above the user get twice the height difference as extra allowance
        double elevationMax = (elevationFrom < elevationTo) ? (elevationTo - elevationFrom) * 2 : 0;

        // The solver gets the allowance plus 150; e.g. a user at 500 and a target at 800 give 600
        // + 150 = 750. A NaN result keeps the label, and only a result above 10 hides it.
        double maxDistance = HeightUtils.solveDistance(currentPos, elevationFrom, targetLocation, elevationTo, elevationMax + SIZE_OF_MOUNTAIN, 10, 2);

        if (Double.isNaN(maxDistance)) {
            return false;
        } else {
            return (maxDistance > 10);
        }
    }
}
