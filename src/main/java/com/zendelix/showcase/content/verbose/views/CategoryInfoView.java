/*
 * A header strip for a content object that can show a category icon, lodging stars, a category or
 * type title, a primary region, a social group's member count, and a distance or elevation line.
 * load and bind both go through applySnippet, which runs once per binding: bindingDone turns later
 * bind calls into no-ops until load clears it. For non-basket snippets the snippet is kept so
 * updateDistance can work out the distance and arrow direction from the last known location.
 * onCompassChanged reruns that with the device azimuth. Taps on the member count go to the
 * DetailedCallback from setActionHandler.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.ElevationFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.geo.GeoDistance;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.ContentBinder;
import com.zendelix.showcase.content.audioguide.player.MediaItems;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.animation.ImageKeys;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.extensions.SocialGroupParticipantUtils;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.framework.LocationProvider;
import com.zendelix.units.CompassDirection;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.units.ValueFormatter;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryInfoView extends LinearLayout implements ContentBinder, ActionHandlerAware {

    private ImageView icon;
    private RatingView ratingView;
    private TextView starsText;
    private TextView titleText;
    private TextView regionText;
    private TextView membersText;
    private View separator;

    /**
     * Set at every exit of applySnippet that settles the view, whether it was shown or hidden.
     */
    private boolean bindingDone;
    /**
     * Assigned only in the non-basket branch; while null, updateDistance and onCompassChanged do
     * nothing.
     */
    private OoiSnippet snippet;
    private View distanceInfoView;

    private DetailedCallback actionListener;

    public CategoryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.ooi_details_module_category_info, this);

        setOrientation(HORIZONTAL);

        icon = findViewById(R.id.category_info_image);

        // Rating
        ratingView = findViewById(R.id.category_info_stars);
        starsText = findViewById(R.id.category_info_stars_s);
        // The rating widgets start hidden and are only ever made visible below, for lodgings with
        // a star category.
        ratingView.setVisibility(GONE);
        starsText.setVisibility(GONE);

        titleText = findViewById(R.id.category_info_text);
        regionText = findViewById(R.id.category_info_text_region);
        membersText = findViewById(R.id.category_info_text_members);
        separator = findViewById(R.id.category_info_separator);
        distanceInfoView = findViewById(R.id.distance_info_view);

        bindingDone = false;

        // Hidden at runtime until applySnippet decides there is something to show.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }

    }

    @Override
    public void setActionHandler(DetailedCallback callback) {
        actionListener = callback;
    }

    @Override
    public void load(OAX api, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed ooi) {
        // Clearing the guard lets a detailed object always redraw over what an earlier bind
        // produced, while a later plain bind is ignored.
        bindingDone = false;
        applySnippet(api, glideRequests, ooi);
    }

    @Override
    public void bind(OAX api, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiSnippet ooi) {
        applySnippet(api, glideRequests, ooi);
    }

    private void applySnippet(OAX api, GlideRequests glideRequests, OoiSnippet snippet) {
        if (bindingDone) {
            return;
        }

        // Organizations never show this strip, whatever category or region they have.
        if (snippet.getType() == OoiType.ORGANIZATION) {
            // no category info for organizations
            setVisibility(GONE);
            bindingDone = true;
            return;
        }

        // Hidden when there is neither a category nor a region, except for challenges, which still
        // get their fixed title.
        if (snippet.getCategory() == null && snippet.getPrimaryRegion() == null && snippet.getType() != OoiType.CHALLENGE) {
            // no category info available, module not needed
            setVisibility(GONE);
            bindingDone = true;
            return;
        }
        // Baskets show a star icon and the follower count as the title, with no region or
        // separator.
        if (snippet.getType() == OoiType.BASKET) {
            // basket: follower are shown in title!
            icon.setImageResource(R.drawable.ic_starred_12dp);
            separator.setVisibility(View.GONE);

            regionText.setVisibility(View.GONE);

            titleText.setVisibility(View.VISIBLE);
            // Stays 0 without community info; for example 12 starred becomes the count_follower
            // text holding "12", formatted for the default locale.
            int starred = 0;
            if (snippet.getCommunityInfo() != null) {
                starred = snippet.getCommunityInfo().getStarredCount();
            }
            titleText.setText(PlaceholderBuilder
                    .ofResource(api.getContext(), R.string.count_follower)
                    .putValue(ValueFormatter.integer().format(Locale.getDefault(), starred))
                    .getText());
            setVisibility(View.VISIBLE);
            bindingDone = true;
        } else {
            this.snippet = snippet;
            Icon categoryIcon = null;

            // Social groups take their icon from the group state, with private and hidden sharing
            // the lock icon; any other state keeps whatever image the icon had.
            if (snippet.getType() == OoiType.SOCIAL_GROUP) {
                SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) snippet;
                this.snippet = socialGroupSnippet;
                if (socialGroupSnippet.getGroupState() == GroupState.PUBLIC) {
                    icon.setImageResource(R.drawable.ic_globe_alt_50);
                } else if (socialGroupSnippet.getGroupState() == GroupState.PRIVATE) {
                    icon.setImageResource(R.drawable.ic_lock_50);
                } else if (socialGroupSnippet.getGroupState() == GroupState.HIDDEN) {
                    icon.setImageResource(R.drawable.ic_lock_50);
                }
                icon.setVisibility(VISIBLE);

            } else {
                if (snippet.getCategory() != null) {
                    categoryIcon = snippet.getCategory().getIcon();
                }
                // hide the icon if no icon id is available
                if (categoryIcon != null && categoryIcon.getId() != null) {
                    // Naming the icon with the snippet's key lets a shared-element transition
                    // match it.
                    ViewCompat.setTransitionName(icon, ImageKeys.categoryIconKey(snippet));
                    icon.setVisibility(VISIBLE);

                    // load preview image
                    OAImage image = OAImage.builder(categoryIcon.getId())
                            .build();

                    // Loaded at low priority so the icon does not compete with more important
                    // image requests.
                    glideRequests.load(image)
                            .priority(Priority.LOW)
                            .into(icon);

                    if (categoryIcon.getColor() != null) {
                        // use the icon color as background
                        icon.setBackgroundColor(ColorUtils.parseColorOrZero(categoryIcon.getColor()));
                    }
                } else {
                    icon.setVisibility(GONE);
                    ViewCompat.setTransitionName(icon, null);
                }
            }

            if (snippet.getType() == OoiType.LODGING) {
                //stars
                StarCategory starCategory = ((LodgingSnippet) snippet).getStarCategory();
                if (starCategory != null) {
                    ratingView.setVisibility(VISIBLE);
                    ratingView.setStarResIds(R.drawable.ic_faved_star_15dp, -1, -1);
                    // Stars are rounded down, and a half star is marked by showing the extra text
                    // instead: 3.5 draws 3 stars plus starsText, while 4.0 draws 4 stars and no
                    // text.
                    ratingView.setRating((float) Math.floor(starCategory.stars()));

                    if (starCategory.stars() % 1 == 0.5) {
                        starsText.setVisibility(VISIBLE);
                    }
                }
            }

            String categoryTitle = null;
            if (snippet.getCategory() != null) {
                categoryTitle = snippet.getCategory().getTitle();
            }
            // Title precedence: challenge label, then the public or private label for social
            // groups, then the category title, otherwise hidden.
            if (snippet.getType() == OoiType.CHALLENGE) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(getResources().getString(R.string.challenge));
            } else if (snippet.getType() == OoiType.SOCIAL_GROUP) {
                SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) snippet;
                // Any state other than the three listed leaves the title's previous text but still
                // makes it visible.
                switch (socialGroupSnippet.getGroupState()) {
                    case HIDDEN:
                    case PRIVATE:
                        titleText.setText(getResources().getString(R.string.content_private));
                        break;
                    case PUBLIC:
                        titleText.setText(getResources().getString(R.string.content_public));
                        break;
                    default:
                }
                titleText.setVisibility(VISIBLE);
            } else if (categoryTitle != null) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(categoryTitle);
            } else {
                titleText.setVisibility(GONE);
            }
            String primaryRegionTitle = null;
            if (snippet.getPrimaryRegion() != null) {
                primaryRegionTitle = snippet.getPrimaryRegion().getTitle();
            }
            if (primaryRegionTitle != null) {
                regionText.setVisibility(VISIBLE);
                regionText.setText(primaryRegionTitle);
            } else {
                regionText.setVisibility(GONE);
            }

            if (snippet.getType() == OoiType.SOCIAL_GROUP) {
                membersText.setVisibility(VISIBLE);
                ArrayList<SocialGroupParticipant> users = new ArrayList<>();
                SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) snippet;
                // Accepted participants always count, while non-accepted invitees and requestors
                // are skipped; for example 5 participants with one pending invite and one pending
                // request give 3 members.
                for (SocialGroupParticipant participant : socialGroupSnippet.getParticipants()) {
                    if (!participant.isAccepted() && (participant.isInvited() || participant.isRequestor())) {
                        continue;
                    }
                    users.add(participant);
                }
                Integer memberCount = users.size();

                String membersQuantityText = PlaceholderBuilder
                        .ofQuantity(getContext(), R.plurals.member_quantity, memberCount)
                        .getText();
                membersText.setText(membersQuantityText);

                // Only members get a link-colored count that opens the participant list; for
                // everyone else it is drawn in gray.
                if (SocialGroupParticipantUtils.isCurrentUserMember((SocialGroupSnippet) snippet, getContext())) {
                    membersText.setOnClickListener(view -> onParticipantsClicked(view));
                    membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
                } else {
                    membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_gray_57));
                }
            } else if (snippet.getType() == OoiType.WEBCAM) {
                WebcamSnippet webcamSnippet = (WebcamSnippet) snippet;
                // Elevation is shown only when the webcam point has a real altitude (NaN means
                // none). The arrow image is hidden because an elevation has no direction.
                if (webcamSnippet.getPoint() != null && !Double.isNaN(webcamSnippet.getPoint().getAltitude())) {
                    distanceInfoView.setVisibility(View.VISIBLE);
                    ElevationFormatter elevationFormatter = FormatterFactory.fromContext(getContext()).createElevationFormatter();
                    distanceInfoView.findViewById(R.id.distance_info_image).setVisibility(View.GONE);
                    ((TextView) distanceInfoView.findViewById(R.id.distance_info_text)).setText(elevationFormatter.formatAltitudeDefault(webcamSnippet.getPoint().getAltitude()));
                }
            }

            // The separator appears only between a visible title and at least one visible region
            // or member line.
            if (titleText.getVisibility() == VISIBLE && (regionText.getVisibility() == VISIBLE || membersText.getVisibility() == VISIBLE)) {
                separator.setVisibility(VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }

            // Detailed objects with audio images show the distance line at once, computed with
            // azimuth 0 until compass updates arrive.
            if (snippet instanceof OoiDetailed) {
                if (MediaItems.hasAudioImages((OoiDetailed) snippet)) {
                    distanceInfoView.setVisibility(View.VISIBLE);
                    updateDistance(0);
                }
            }

            setVisibility(VISIBLE);

            // Challenges and social groups center their content.
            if (snippet.getType() == OoiType.CHALLENGE || snippet.getType() == OoiType.SOCIAL_GROUP) {
                setGravity(Gravity.CENTER);
            }

            bindingDone = true;
        }
    }

    private void onParticipantsClicked(View view) {
        if (actionListener != null) {
            actionListener.handleResult(OoiAction.OPEN_SOCIAL_GROUPS_PARTICIPANTS);
        }
    }

    /**
     * Needs a kept snippet, its point and a last known location; if any is missing, the distance
     * line keeps its previous text and arrow.
     */
    private void updateDistance(int azimuth) {
        // distance and direction
        if (snippet != null) {
            if (snippet.getPoint() != null) {
                Location currentLocation = LocationProvider.getLastKnownLocation(getContext());
                if (currentLocation != null) {
                    // Straight-line distance from the current location to the object's point,
                    // formatted as a long distance.
                    double distance = GeoDistance.distance(GeoExtensionsKt.toLocation(snippet.getPoint()), currentLocation);
                    DistanceFormatter distanceFormatter = FormatterFactory.fromContext(getContext()).createDistanceFormatter();
                    ((TextView) distanceInfoView.findViewById(R.id.distance_info_text)).setText(distanceFormatter.formatLongDistance(distance));

                    float bearing = currentLocation.bearingTo(GeoExtensionsKt.toLocation(snippet.getPoint()));
                    // Subtracting the device azimuth turns the absolute bearing into a direction
                    // relative to where the device points; for example bearing 120 with azimuth 30
                    // passes 90 to fromBearing.
                    CompassDirection direction = CompassDirection.Companion.fromBearing((int) (bearing - azimuth));

                    // The up arrow is the default, covering NORTH and any direction not listed in
                    // the switch.
                    int imageId = R.drawable.ic_arrow_up75;
                    switch (direction) {
                        case NORTH_EAST:
                            imageId = R.drawable.ic_arrow_up_right75;
                            break;
                        case EAST:
                            imageId = R.drawable.ic_arrow_right75;
                            break;
                        case SOUTH_EAST:
                            imageId = R.drawable.ic_arrow_down_right75;
                            break;
                        case SOUTH:
                            imageId = R.drawable.ic_arrow_down75;
                            break;
                        case SOUTH_WEST:
                            imageId = R.drawable.ic_arrow_down_left75;
                            break;
                        case WEST:
                            imageId = R.drawable.ic_arrow_left75;
                            break;
                        case NORTH_WEST:
                            imageId = R.drawable.ic_arrow_up_left75;
                            break;
                    }
                    distanceInfoView.findViewById(R.id.distance_info_image).setVisibility(View.VISIBLE);
                    ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setImageResource(imageId);
                }
            }
        }
    }


    /**
     * Webcams with an altitude keep their elevation text, so compass updates return early rather
     * than overwrite it with a distance.
     */
    public void onCompassChanged(int azimuth, float roll, float pitch, int accuracy) {
        if (snippet != null && snippet.getType() == OoiType.WEBCAM && snippet.getPoint() != null && !Double.isNaN(snippet.getPoint().getAltitude())) {
            return;
        }
        updateDistance(azimuth);
    }
}
