/*
 * Builds launch intents for a marker details screen for several kinds of map items (points of
 * interest, buddies, route waypoints, map annotations). Each intent is tagged with a "type" extra
 * plus its identifying extras. A static flag records whether the screen has been created. Each
 * factory also overwrites the static wrappedPopup and wrapHeight flags, so the values held there
 * come from whichever factory ran last, not from a particular intent. The activity itself only
 * sets the open flag on creation and fades out when finished.
 */
package com.zendelix.skyline.markerdetails;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zendelix.location2.LocationProvider;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;
import com.zendelix.skyline.BaseActivity;
import com.zendelix.skyline.misc.CoordinateUtil;

public class VEMarkerDetailsActivity extends BaseActivity {

    /**
     * Process-wide flag that onCreate sets and only setClosed clears, so it stays true until
     * setClosed is called.
     */
    private static boolean mIsOpen = false;

    static boolean wrapHeight = false;
    static int width;
    /**
     * Takes wrapHeight's value at class load (false); after that the factories assign it directly,
     * and it does not follow wrapHeight.
     */
    static boolean wrappedPopup = wrapHeight;

    public VEMarkerDetailsActivity() {
    }

    /**
     * Only Marker2 places are handled; they go to the map-annotation intent with their title and
     * description. Any other place, including null, yields null, so callers must check the result
     * before starting an activity.
     */
    public static Intent createIntent(Context context, Place placemark) {
        if (placemark instanceof Marker2) {
            Marker2 annotation = (Marker2) placemark;

            return createIntentForMapAnnotation(context,
                    annotation.getTitle(),
                    annotation.getDescription());
        } else {
            return null;
        }
    }


    public static Intent createIntentForPoi(Context context, int poiId, boolean fullscreen) {
        Intent intent = new Intent(context, VEMarkerDetailsActivity.class);
        intent.putExtra("poiId", poiId);
        intent.putExtra("type", "poi");

        // Real user position here or route nearest point?
        final Location userPosition = LocationProvider.getInstance(context).getLastKnownLocation(-1L);
        // The user position is attached only when a last known location exists and lies within
        // valid latitude/longitude ranges; otherwise the intent carries no userPos extras.
        if ((userPosition != null) && CoordinateUtil.isValid(userPosition)) {
            intent.putExtra("userPos_latitude", userPosition.getLatitude());
            intent.putExtra("userPos_longitude", userPosition.getLongitude());
        }

        // The fullscreen argument goes into wrappedPopup, a static shared with every other
        // factory.
        wrappedPopup = fullscreen;
        wrapHeight = false;

        return intent;
    }


    public static Intent createIntentForBuddy(Context context, int buddyId) {
        Intent intent = new Intent(context, VEMarkerDetailsActivity.class);
        intent.putExtra("buddyId", buddyId);
        intent.putExtra("type", "buddy");

        wrappedPopup = false;
        // The buddy factory is the only one that sets wrapHeight to true.
        wrapHeight = true;

        return intent;
    }


    public static Intent createIntentForRouteWaypoint(Context context, int routeId, int wpIndex, boolean fullscreen) {
        Intent intent = new Intent(context, VEMarkerDetailsActivity.class);
        intent.putExtra("type", "routewp");
        intent.putExtra("routeId", routeId);
        intent.putExtra("wpIndex", wpIndex);

        wrappedPopup = fullscreen;
        wrapHeight = false;

        return intent;
    }


    public static Intent createIntentForMapAnnotation(Context context, String title, String text) {
        Intent intent = new Intent(context, VEMarkerDetailsActivity.class);
        intent.putExtra("type", "mapannotation");
        // The title is stored under the "serverId" key and the text under "tileName"; readers must
        // use these keys as they stand.
        intent.putExtra("serverId", title);
        intent.putExtra("tileName", text);

        wrappedPopup = false;
        wrapHeight = false;

        return intent;
    }


    public static boolean isOpen() {
        return mIsOpen;
    }

    public static void setClosed() {
        VEMarkerDetailsActivity.mIsOpen = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every onCreate call, and left set until setClosed runs.
        mIsOpen = true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit uses the platform fade animations.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so the options menu is allowed to show with whatever
        // items it already holds.
        return true;
    }

}
