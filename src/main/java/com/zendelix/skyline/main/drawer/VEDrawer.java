/*
 * Base for drawers that show one target place inside a container view supplied by the caller.
 * Subclasses fill the container and override the empty hooks. Hiding the drawer and checking
 * whether it shows act on the container itself.
 */
package com.zendelix.skyline.main.drawer;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.geo2.GeoPoint;
import com.zendelix.location3.Place;

public class VEDrawer {
    protected Context mContext;
    protected ViewGroup mRoot;

    public VEDrawer(Context context, ViewGroup root) {
        mContext = context;
        mRoot = root;
    }

    public void setScreenOrientation(int orientationType) {

    }

    public void init(Place target) {

    }

    public void dismiss() {
        mRoot.setVisibility(View.GONE);
    }

    /**
     * Returns false when no container was given, so it can be asked before any layout exists.
     */
    public boolean isVisible() {
        return mRoot != null && mRoot.getVisibility() == View.VISIBLE;
    }

    public void update(Location currentLocation, Place target, boolean newTarget) {

    }

    public void update(GeoPoint point, Place target) {

    }

}
