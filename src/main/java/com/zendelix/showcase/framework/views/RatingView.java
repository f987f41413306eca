/*
 * Shows a rating from 0 to 5 as a row of five star images, in full and half steps, and optionally
 * lets the user tap a star to set the rating. updateStars is the one path that stores the rating,
 * picks each star's drawable and notifies the listener. The constructor, setRating, taps and state
 * restore all go through it. A NaN or out-of-range rating hides every star and is stored as NaN.
 * The editable attribute decides whether taps are accepted and which star size is used by default.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.ResourceIds;
import com.zendelix.showcase.framework.DebugLog;

public class RatingView extends LinearLayout implements View.OnClickListener {

    public interface RatingChangedListener {

        void onRatingChanged(double newRating);

    }

    private ImageView[] starViews;
    private RatingChangedListener listener;

    private boolean editable;
    private double rating;

    /**
     * A value of -1 marks a drawable as unset, and updateStars checks for it before each use.
     */
    private int fullResId = -1;
    private int halfResId = -1;
    private int emptyResId = -1;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_rating, this);

        ImageView starOne = findViewById(R.id.star_one);
        ImageView starTwo = findViewById(R.id.star_two);
        ImageView starThree = findViewById(R.id.star_three);
        ImageView starFour = findViewById(R.id.star_four);
        ImageView starFive = findViewById(R.id.star_five);
        // The array order is the star position: index i is the star for the value i + 1.
        starViews = new ImageView[]{starOne, starTwo, starThree, starFour, starFive};
        editable = false;

        // The default of -1 is out of range, so a view without a rating attribute starts with all
        // stars hidden and a rating of NaN.
        double initialRating = -1;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RatingView);
            // styleable indices: 0 = editable, 1 = rating
            initialRating = (double) typedArray.getFloat(1, -1);
            editable = typedArray.getBoolean(0, false);
            typedArray.recycle();
        }

        // This must come after reading the attributes, because the editable flag chooses between
        // the 40dp and 20dp star sets.
        fullResId = editable ? R.drawable.ic_star_full_40dp : R.drawable.ic_star_full_20dp;
        halfResId = editable ? R.drawable.ic_star_half_40dp : R.drawable.ic_star_half_20dp;
        emptyResId = editable ? R.drawable.ic_star_empty_40dp : R.drawable.ic_star_empty_20dp;


        for (ImageView starView : starViews) {
            starView.setOnClickListener(this);
        }

        // This notifies the listener, but no listener can be registered yet inside the
        // constructor, so nothing is called back here.
        setRating(initialRating);
    }

    public void setOnRatingChangedListener(RatingChangedListener listener) {
        this.listener = listener;
    }

    public void setRating(double rating) {
        updateStars(rating, true);
    }

    /**
     * Only stores the ids. The stars change on the next updateStars call.
     */
    public void setStarResIds(@DrawableRes int fullResId, @DrawableRes int halfResId, @DrawableRes int emptyResId) {
        this.fullResId = fullResId;
        this.halfResId = halfResId;
        this.emptyResId = emptyResId;
    }

    public void updateStars(double rating, boolean notifyListener) {
        // Valid ratings are inclusive from 0 to 5.
        if (Double.isNaN(rating) || rating < 0 || rating > 5) {
            this.rating = Double.NaN;
            for (ImageView starView : starViews) {
                starView.setVisibility(View.GONE);
            }
        } else {
            this.rating = rating;
            for (int i = 0; i < starViews.length; i++) {
                starViews[i].setVisibility(View.VISIBLE);
                // For a rating of 3.5, stars 1 to 3 are full, star 4 is half because 4 - 0.5 <=
                // 3.5, and star 5 is empty. A rating of 3.4 leaves star 4 empty, so values round
                // down to the nearest half.
                if (i + 1 <= rating) {
                    if (fullResId != -1) {
                        starViews[i].setImageResource(fullResId);
                    } else {
                        // Without a full drawable the star keeps its previous image and an error
                        // is logged.
                        DebugLog.logError(this.getClass().getName(), "At least the mStarFullResId must be set!");
                    }
                } else if ((i + 1) - 0.5 <= rating && halfResId != -1) {
                    starViews[i].setImageResource(halfResId);
                } else {
                    if (emptyResId != -1) {
                        starViews[i].setImageResource(emptyResId);
                    } else {
                        // If no empty drawable is set, stars that are not filled are hidden
                        // instead.
                        starViews[i].setVisibility(View.GONE);
                    }
                }
            }
        }

        // The listener receives the stored value, which is NaN for invalid input.
        if (notifyListener && listener != null) {
            listener.onRatingChanged(this.rating);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass state is wrapped under "instanceState" so that onRestoreInstanceState can
        // unwrap it before handing it on.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putDouble("rating", rating);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("instanceState");
            double rating = bundle.getDouble("rating", Double.NaN);
            // Restoring does not notify the listener. A missing key yields NaN, which hides the
            // stars.
            updateStars(rating, false);
        }
        // The superclass gets the unwrapped state, or the original object when it is not a Bundle.
        super.onRestoreInstanceState(state);
    }

    public double getRating() {
        return rating;
    }

    @Override
    public void onClick(View v) {
        // Taps only count when the view is editable and enabled. Tapping star i sets the whole
        // number i + 1, so half ratings come only from code, and the listener is notified through
        // setRating.
        if (editable && isEnabled()) {
            for (int i = 0; i < starViews.length; i++) {
                if (v == starViews[i]) {
                    setRating(i + 1);
                    break;
                }
            }
        }
    }
}
