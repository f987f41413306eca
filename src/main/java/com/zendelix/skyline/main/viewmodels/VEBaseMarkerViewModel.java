/*
 * Keeps the per-place state needed to draw and rank one label in the camera view. create picks a
 * subclass from the Marker2 rank or from a GeoPoint having a route, and falls back to this base
 * class. updateUserPos is the main entry: for a user location it computes distance, bearings,
 * spherical coordinates and label text, and measures the label. It raises the public dirty flag
 * and returns true when the text changed. Subclasses override size, importance, alignment,
 * rotation and altitude lookup, which callers use to decide which labels to show.
 */
package com.zendelix.skyline.main.viewmodels;

import android.content.Context;
import android.location.Location;

import androidx.core.util.Pair;

import com.zendelix.cache.ElevationService;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.VELabelView;
import com.zendelix.skyline.main.VESphericalMaths;
import com.zendelix.format2.DistanceFormatter;
import com.zendelix.util.AngleMath;

import org.rajawali3d.math.vector.Vector3;

/**
 * mapAltitude stays NaN until an elevation lookup succeeds. The view size fields are -1 until the
 * first updateUserPos measures the label.
 */
public class VEBaseMarkerViewModel<T extends Place>
{
    private Context mContext;

    public static final int HORIZONTAL_ALIGN_LEFT = 1;
    public static final int HORIZONTAL_ALIGN_CENTER = 2;

    public int getHorizontalAlignment() {
        return HORIZONTAL_ALIGN_LEFT;
    }

    public static final int VERTICAL_ALIGN_TOP = 1;
    public static final int VERTICAL_ALIGN_CENTER = 2;

    public int getVerticalAlignment() {
        return VERTICAL_ALIGN_TOP;
    }
    public boolean isVisibilityEnforced() {
        return object == null || !(object instanceof Marker2);
    }
    public float getRotation() {
        return 45;
    }


    public double mapAltitude = Double.NaN;
    public double bearingFromBottom;
    public double bearingFromNorth;
    public double distance;

    public Vector3 SphericalCoord;

    public T object;

    public boolean dirty = false;

    /**
     * These are set by updateUserPos
     */
    public String titleString,	subTitleString;
    public int rotatePivotX = -1, rotatePivotY = -1;
    public int viewWidth = -1, viewHeight = -1, viewBitmapWidth = -1, viewBitmapHeight = -1;
    public double userHeight;

    /**
     * A Marker2 with a rank other than 1, 2 or 3 falls through to the GeoPoint check and then to
     * the base class.
     */
    public static VEBaseMarkerViewModel create(Context context, Place place)
    {
        if(place instanceof Marker2)
        {
            Marker2 marker = (Marker2)place;
            if(marker.getRank() == 2) // place
            {
                return new VEPlaceMarkerViewModel(context, marker);
            }
            else if(marker.getRank() == 1) // peak
            {
                return new VEPeakMarkerViewModel(context, marker);
            }
            else if(marker.getRank() == 3) // water
            {
                return new VEWaterMarkerViewModel(context, marker);
            }
        }

        if(place instanceof GeoPoint)
        {
            GeoPoint geopoint = (GeoPoint)place;
            if(geopoint.getRoute() != null)
                return new VERouteWaypointMarkerViewModel(context, geopoint);
        }

        return new VEBaseMarkerViewModel(context, place);
    }

    public VEBaseMarkerViewModel(Context context, T object) {
        this.mContext = context;
        this.object = object;
    }

    /**
     * The elevation lookup runs only while mapAltitude is NaN, so a successful value is cached and
     * a NaN result is retried on the next call. For a target 1000 higher than the user at distance
     * 10000, bearingFromBottom is atan(0.1), about 0.0997 rad. Unknown heights give 0.
     */
    public boolean updateUserPos(Location loc, Vector3 cameraVec, double userHeight)
    {
        this.userHeight = userHeight;

        Location placeLocation = object.getLocation();

        double bearing = Math.toRadians(loc.bearingTo(placeLocation));

        distance = object.getLocation().distanceTo(loc);

        if(Double.isNaN(mapAltitude)){
            updateAltitude(placeLocation);
        }
        if(Double.isNaN(mapAltitude) || Double.isNaN(userHeight)){
            bearingFromBottom = 0;
        }else {
            bearingFromBottom = Math.atan((mapAltitude - userHeight) / distance);
        }
        bearingFromNorth = AngleMath.normalizeRadians(bearing);

        SphericalCoord = VESphericalMaths.getSpherical(loc, object.getLocation(), cameraVec, mapAltitude);

        String newTitleString = "";
        // A GeoPoint with a route, or any object without one, is titled by its name. A
        // non-GeoPoint with a route gets an empty title.
        if(object instanceof com.zendelix.location3.GeoPoint && object.getRoute() != null)
            newTitleString = object.getName();
        else if (object.getRoute() == null)
            newTitleString = object.getName();

        // A 45-character name becomes its first 36 characters, trimmed, plus an ellipsis.
        if(newTitleString != null && newTitleString.length() > 40)
            newTitleString = newTitleString.substring(0, 36).trim() + "…";

        boolean changedTitle = false, changedSubTitle = false;
        if(titleString == null || !titleString.equals(newTitleString))
        {
            changedTitle = true;
            // changedSubTitle marks a change in text length, which may change the label size and
            // forces the remeasure below.
            if(titleString == null || titleString.length() != newTitleString.length())
            {
                changedSubTitle = true;
            }
            titleString = newTitleString;
        }

        Pair<Double, Integer> convertedDistance = DistanceFormatter.convertDistance(distance, UserSettings.getInstance().getLengthType());
        // Unit codes 3, 4 and 5 are formatted with decimals; all others are formatted as integers.
        boolean integer = convertedDistance.second != 3 && convertedDistance.second != 4 && convertedDistance.second != 5;
        String distanceText = DistanceFormatter.formatValue(mContext, convertedDistance.first, convertedDistance.second, true, integer);

        if(subTitleString != null && subTitleString.equals(distanceText)){
        }
        else{
            changedTitle = true;
            if(subTitleString == null || subTitleString.length() != distanceText.length()){
                changedSubTitle = true;
            }
            subTitleString = distanceText;
        }

        // The label is remeasured when a text length changed or on the first call. Both pivot
        // coordinates are half the height. Bitmap dimensions round up to a power of two: a width
        // of 300 gives log2 8.23, ceil 9, so 512.
        if(changedSubTitle || viewWidth < 0){
            VELabelView labelView = new VELabelView(mContext);
            labelView.setName(titleString, subTitleString);
            labelView.setIconFromObject(object);

            viewWidth = labelView.getLabelWidth();
            viewHeight = labelView.getLabelHeight();

            rotatePivotX = viewHeight / 2;
            rotatePivotY = viewHeight / 2;

            viewBitmapWidth = (int) Math.ceil(Math.pow(2, Math.ceil(AngleMath.log2(viewWidth))));
            viewBitmapHeight = (int) Math.ceil(Math.pow(2, Math.ceil(AngleMath.log2(viewHeight))));
        }

        // dirty is only ever set to true here, never cleared.
        if(changedTitle){
            dirty = changedTitle;
        }

        return changedTitle;
    }

    protected void updateAltitude(Location routePointLocation){
        mapAltitude = ElevationService.getInstance().getElevation(routePointLocation, true);
    }

    /**
     * Converts the target to ECEF and then to ENU relative to the center, with ENU x east, y north
     * and z up. It returns {north, -east, up, 1} as a homogeneous point.
     */
    public static float[] getSphericalCoords(com.zendelix.geo2.GeoPoint center, Vector3 centerAnchorUp, com.zendelix.geo2.GeoPoint target, double targetAltitude)
    {
         Vector3 centerEcef = VESphericalMaths.latLonToEcef(target.getLatitude(),target.getLongitude(),targetAltitude);
         Vector3 enuFromUserLocationToPeak = VESphericalMaths.ecefToEnu(center.getLatitude(), center.getLongitude(),
                centerAnchorUp.x, centerAnchorUp.y, centerAnchorUp.z, centerEcef.x, centerEcef.y, centerEcef.z);
        return new float[]{
                (float)enuFromUserLocationToPeak.y,
                (float)-enuFromUserLocationToPeak.x,
                (float)enuFromUserLocationToPeak.z,
                1};
    }



    // - importance of this POI (for showing it or not);
    public double getImportance()
    {
        // just distance unless overriden
        return -distance;
    }

    // - size of this POI (for showing it or not);
    public double getSize()
    {
        // A peak-ranked Marker2 reports its altitude, which may be NaN. Other Marker2s report
        // value 0, or 0 when that is NaN. Non-markers report 0.
        if(object != null && object instanceof Marker2)
        {
            if(((Marker2)object).getRank() == 1) // peak
            {
                return mapAltitude;
            }
            else
            {
                double size = ((Marker2)object).getValue(0);
                if ( Double.isNaN(size) )
                    return 0;
                return size;
            }
        }

        return 0;
    }

}
