/*
 * Shows the next waypoint of a route in a drawer, with the distance to it and, in landscape, the
 * distance to the route's finish. The constructor inflates the layout, wires the close and details
 * taps, and applies the current orientation when given an Activity. init sets the icon and title.
 * update asks the current navigator for progress and does nothing while it is not navigating; on a
 * new target it also refreshes the icon and title. Targets are cast to the route-aware GeoPoint,
 * so any other Place type throws ClassCastException.
 */
package com.zendelix.skyline.main.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;
import androidx.core.util.Pair;

import com.zendelix.format2.DistanceFormatter;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Place;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.dummys.VRBitmapCache;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.ScreenUtils;

import java.util.Locale;

public class VEWaypointDrawer extends VEDrawer {

    private ImageView iconImage;
    private TextView endDistanceText;
    private TextView centerDistanceText;
    private TextView titleText;
    private ImageButton closeButton;
    private LinearLayout distanceToEndLayout;
    private View drawerView;
    private Place mTarget;

    public VEWaypointDrawer(Context context, ViewGroup root) {
        super(context, root);
        LayoutInflater.from(context).inflate(R.layout.ve_drawer_waypoint, root);

        titleText = (TextView) root.findViewById(R.id.title_text);
        centerDistanceText = (TextView) root.findViewById(R.id.distance_center_text);
        endDistanceText = (TextView) root.findViewById(R.id.distance_end_text);
        iconImage = (ImageView) root.findViewById(R.id.icon_image);
        distanceToEndLayout = (LinearLayout) root.findViewById(R.id.distance_to_end_layout);
        closeButton = (ImageButton) root.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // setScreenOrientation uses distanceToEndLayout, which is looked up above, so this call
        // has to come after that lookup.
        if (context instanceof Activity) {
            setScreenOrientation(this.mContext.getResources().getConfiguration().orientation);
        }
        drawerView = root.findViewById(R.id.drawerView);
        drawerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWaypointBubble(mContext, mTarget);
            }
        });
    }


    @Override
    public void init(Place target) {
        mTarget = target;
        VRBitmapCache cache = new VRBitmapCache();
        // 18 dp in pixels, smaller than the default drawer's 25 dp icon.
        final int iconDimen = (int) ScreenUtils.dpF(18, mContext);
        final Bitmap icon = cache.getVRIconWithoutCaching(mContext, ((GeoPoint) target).getNotes(), iconDimen, true, false, true);
        if (icon != null) {
            iconImage.setImageBitmap(icon);
        }
        titleText.setText(target.getName());
        mRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(Location currentLocation, Place vrObject, boolean newTarget) {
        mTarget = vrObject;
        // From here on the place must be a GeoPoint that has a route, because getRoute is
        // dereferenced below.
        GeoPoint point = (GeoPoint) vrObject;
        final int lengthType = UserSettings.getInstance().getLengthType();
        // The navigator is fetched on every call, so a change of navigator takes effect on the
        // next update.
        INavigator navigator = NavigatorController.getInstance().getCurrentNavigator();

        // While not navigating, both distance texts keep their old values and a new target's title
        // and icon are not applied, although mTarget is already updated.
        if (!navigator.isNavigating())
            return;

        double distanceToEnd = navigator.getDistanceToFinish();
        // The distance to the waypoint comes from the route's scorer, not from a straight line.
        double distanceToTarget = point.getRoute().getScorer().score(currentLocation, point, true);

        // Title and icon change only when the caller reports a new target, so the bitmap is not
        // rebuilt on every location fix.
        if (newTarget) {
            titleText.setText(vrObject.getName());
            VRBitmapCache cache = new VRBitmapCache();
            final int iconDimen = (int) ScreenUtils.dpF(18, mContext);
            final Bitmap icon = cache.getVRIconWithoutCaching(mContext, point.getNotes(), iconDimen, true, false, true);
            if (icon != null) {
                iconImage.setImageBitmap(icon);
            }
        }

        endDistanceText.setText(DistanceFormatter.formatDistance(endDistanceText.getContext(), distanceToEnd, lengthType, true));
        // first is the value in display units and second is the unit code; both are used below.
        Pair<Double, Integer> d2tInfo = DistanceFormatter.convertDistance(distanceToTarget, UserSettings.getInstance().getLengthType());

        // right-to-left layout direction (1) uses the formatter's own output
        final String d2t;
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
            d2t = DistanceFormatter.formatValue(mContext, d2tInfo.first, d2tInfo.second, true, false);
        } else {
            // Outside right-to-left locales the text is built by hand so that some units can show
            // halves.
            final String units = DistanceFormatter.unitName(centerDistanceText.getContext(), d2tInfo.second);
            // Doubling and then rounding counts in halves, e.g. 2.3 becomes round(4.6) = 5 halves.
            final double d2tValue = (double) Math.round(2 * d2tInfo.first);
            // Only unit codes 3, 4 and 5 show halves; every other unit rounds to a whole number.
            final boolean countsHalves = d2tInfo.second == 3 || d2tInfo.second == 4 || d2tInfo.second == 5;
            // With halves, the floor of halves/2 is the whole part (5 halves gives 2); otherwise
            // the raw value is rounded, so 2.6 gives 3.
            final int intPart = countsHalves ? (int) Math.floor(d2tValue / 2.0) : (int) Math.round(d2tInfo.first);

            String fractionPart = "";
            if (countsHalves) {
                // An odd count of halves adds the one-half sign, so 5 halves reads as 2½.
                if ((int) Math.round(d2tValue) % 2 == 1) {
                    fractionPart = "\u00bd";
                }
            }
            // A lone half drops the zero: 0.4 gives 1 half and intPart 0, so the text is "½" plus
            // a six-per-em space and the unit. 0.2 gives 0 halves and shows "0" with the unit.
            d2t = (intPart == 0 && !fractionPart.isEmpty() ? "" : intPart) + fractionPart + "\u2006" + units;
        }

        centerDistanceText.setText(d2t);
    }

    @Override
    public void setScreenOrientation(int screenOrientation) {
        // Landscape shows the distance-to-finish row and portrait hides it; any other value leaves
        // the row as it is.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            distanceToEndLayout.setVisibility(View.VISIBLE);
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            distanceToEndLayout.setVisibility(View.GONE);
        }
    }

    private void openWaypointBubble(Context context, Place vrObject) {
        context.startActivity(VEMarkerDetailsActivity.createIntent(context, vrObject));
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
