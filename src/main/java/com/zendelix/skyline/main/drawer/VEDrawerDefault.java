/*
 * Shows a single place in a drawer. The constructor inflates the layout into the root container,
 * wires the close button to hide it and wires the drawer body to open the details screen. init
 * sets the icon and title and makes the container visible; update rewrites the distance text from
 * the current location. Both store the place in mTarget, which the body click handler reads, so a
 * tap opens whichever place was recorded last.
 */
package com.zendelix.skyline.main.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.format2.DistanceFormatter;
import com.zendelix.location3.Place;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.dummys.VRBitmapCache;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.ScreenUtils;

public class VEDrawerDefault extends VEDrawer {

    private ImageView iconImage;
    private TextView centerDistanceText;
    private TextView titleText;
    private ImageButton closeButton;
    private View drawerView;
    /**
     * Last place given to init or update; it decides what the details screen opens with.
     */
    private Place mTarget;

    public VEDrawerDefault(final Context context, ViewGroup root) {
        super(context, root);
        // Inflating with root as the parent attaches the layout to it, so the findViewById calls
        // below find the new children.
        LayoutInflater.from(context).inflate(R.layout.ve_drawer_default, root);

        titleText = (TextView) root.findViewById(R.id.title_text);
        centerDistanceText = (TextView) root.findViewById(R.id.distance_center_text);
        iconImage = (ImageView) root.findViewById(R.id.icon_image);
        closeButton = (ImageButton) root.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        drawerView = root.findViewById(R.id.drawerView);
        drawerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBubbleView(mContext, mTarget);
            }
        });
    }


    @Override
    public void init(Place target) {
        mTarget = target;
        VRBitmapCache cache = new VRBitmapCache();
        // 25 dp converted to pixels and truncated to an int gives the icon size passed to the
        // renderer.
        final int iconDimen = (int) ScreenUtils.dpF(25, mContext);
        final Bitmap icon = cache.getVRIconWithoutCaching(mContext, target.getNotes(), iconDimen, false, false, true);
        // When no bitmap comes back, the image view keeps whatever it showed before.
        if (icon != null) {
            iconImage.setImageBitmap(icon);
        }
        titleText.setText(target.getName());
        // Undoes dismiss, which set the container to GONE.
        mRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(Location currentLocation, Place vrObject, boolean newTarget) {
        mTarget = vrObject;
        // The unit setting is read on every update, so a change shows on the next location fix.
        final int lengthType = UserSettings.getInstance().getLengthType();

        // Straight-line distance in metres between the two locations.
        double distance = currentLocation.distanceTo(vrObject.getLocation());

        String d = DistanceFormatter.formatDistance(mContext, distance, lengthType, true);
        centerDistanceText.setText(d);
    }

    private void openBubbleView(Context context, Place vrObject) {
        context.startActivity(VEMarkerDetailsActivity.createIntent(context, vrObject));
        // The fade transition applies only when the context is an Activity; other contexts use the
        // default transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
