/*
 * Draws a bar split into two coloured child views placed side by side, whose layout weights add up
 * to 1, so the first fills a given fraction of the width and the second fills the rest. Both
 * constructors build the two children and read the percent and the two colours from XML
 * attributes, using fallback colour resources when a colour is missing. setPercentage, setColorOne
 * and setColorTwo then change those children by their position, so they rely on the constructor
 * having added exactly these two views.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.ResourceIds;

public class PercentageView extends LinearLayout {

    public PercentageView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        float percentage = 0;
        int colorOne = 0;
        int colorTwo = 0;
        if (attrs != null) {
            // The percent is capped at 100 and divided by 100, so an attribute of 40 gives 0.4 and
            // 150 gives 1.0. Missing colours read as 0.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PercentageView);
            // styleable indices: 0 = color one, 1 = color two, 2 = percent
            percentage = (float) Math.min(typedArray.getInt(2, 0), 100) / 100;
            colorOne = typedArray.getColor(0, 0);
            colorTwo = typedArray.getColor(1, 0);
            typedArray.recycle();
        }
        // With a weight sum of 1 and zero-width children, each weight is the exact share of the
        // width: 0.4 and 0.6 split a 200px bar into 80px and 120px.
        setWeightSum(1);
        View percentOne = new View(context);
        LayoutParams layoutParamsOne = new LayoutParams(0, LayoutParams.MATCH_PARENT, percentage);
        // A colour of 0 stands for "not set", so an explicitly fully transparent colour from XML
        // is also replaced by the default resource colour.
        if (colorOne != 0) {
            percentOne.setBackgroundColor(colorOne);
        } else {
            percentOne.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_one));
        }

        View percentTwo = new View(context);
        LayoutParams layoutParamsTwo = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1 - percentage);
        if (colorTwo != 0) {
            percentTwo.setBackgroundColor(colorTwo);
        } else {
            percentTwo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_two));
        }

        // The order of adding matters: child 0 is the percentage share and child 1 is the
        // remainder, which the setters below look up by index.
        addView(percentOne, layoutParamsOne);
        addView(percentTwo, layoutParamsTwo);
    }

    /**
     * Uses the same cap as the attribute, so 30 gives weights 0.3 and 0.7, and 120 gives 1.0 and
     * 0.
     */
    public void setPercentage(int percentage) {
        float realPercentage = (float) Math.min(percentage, 100) / 100;
        View v0 = getChildAt(0);
        View v1 = getChildAt(1);

        LayoutParams layoutParams0 = (LayoutParams) v0.getLayoutParams();
        LayoutParams layoutParams1 = (LayoutParams) v1.getLayoutParams();

        layoutParams0.weight = realPercentage;
        layoutParams1.weight = 1 - realPercentage;

        // Setting the layout params again makes the view request a new layout; changing the weight
        // fields alone would not resize the children.
        v0.setLayoutParams(layoutParams0);
        v1.setLayoutParams(layoutParams1);
    }

    /**
     * Takes a colour resource id and resolves it, unlike the XML attributes, which hold colour
     * values.
     */
    public void setColorOne(int colorResId) {
        View v0 = getChildAt(0);
        v0.setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setColorTwo(int colorResId) {
        View v1 = getChildAt(1);
        v1.setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }
}
