/*
 * A row inflated from selection_button into this LinearLayout, with a title that can carry a start
 * image or compound drawable, a sub-text line, a label, a divider and an optional value view at
 * the end of the title container. The attribute constructors inflate the views first, then apply
 * clickable, title, subText, hint and divider from XML. The sub-text falls back to emptyHint and
 * is hidden when both are empty. The sub-text, empty hint and padding flag are saved to and
 * restored from a Bundle.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendelix.framework.Resources2.Bools;
import com.zendelix.framework.Resources2.Ids;
import com.zendelix.framework.Resources2.Layouts;
import com.zendelix.framework.Resources2.Styleables;
import com.zendelix.framework.display.DisplayUtils;

public class SelectionButton extends LinearLayout {

    /**
     * This is shown in the sub-text whenever setSubText receives null or "".
     */
    private String emptyHint;

    private TextView titleView;

    private TextView subTextView;

    private TextView labelView;

    private TextView valueView;

    private ImageView startImageView;

    private LinearLayout container;

    private View dividerView;

    /**
     * setText and addValueView read this when they are called. Only the constructors and state
     * restore set it.
     */
    private boolean useSmallPadding = false;

    /**
     * This constructor reads no attributes, so emptyHint stays null and the divider keeps the
     * background set in the layout.
     */
    public SelectionButton(Context context) {
        super(context);
        initViews(context);
    }

    public SelectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public SelectionButton(Context context, AttributeSet attrs, boolean useSmallPadding) {
        super(context, attrs);
        // This is assigned before initAttributes, so the XML title applied there already gets the
        // small padding.
        this.useSmallPadding = useSmallPadding;
        initAttributes(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes on the inner container, not on this layout; disableClicks turns off
        // that container's clickability.
        container.setOnClickListener(l);
    }

    public void setTextSize(float size) {
        titleView.setTextSize(size);
    }

    public void setTextTypeface(int typeface) {
        // With a null typeface, the default typeface in the given style (for example
        // Typeface.BOLD) is used.
        titleView.setTypeface(null, typeface);
    }

    public void setText(String text) {
        titleView.setText(text);

        // Without small padding, the title keeps the padding set in the layout.
        if (useSmallPadding) {
            int sidePadding = DisplayUtils.dpToPixelSize(getContext(), 15);
            int topBottomPadding = DisplayUtils.dpToPixelSize(getContext(), 6);
            titleView.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
        }
    }

    public void setSubText(String text) {
        // Example: with emptyHint "None", setSubText("") shows "None". With no hint the view is
        // cleared and set to GONE, so it takes no space.
        if (text == null || text.equals("")) {
            text = emptyHint;
        }

        if (text == null || text.equals("")) {
            subTextView.setText("");
            subTextView.setVisibility(View.GONE);
        }
        else {
            subTextView.setText(text);
            subTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setLabel(String text, String contentDescription) {
        if (text == null || text.isEmpty()) {
            labelView.setText("");
            labelView.setVisibility(View.GONE);
        }
        else {
            labelView.setText(text);
            // A null description leaves any earlier one in place. Hiding the label does not clear
            // the description either.
            if (contentDescription != null) {
                labelView.setContentDescription(contentDescription);
            }
            labelView.setVisibility(View.VISIBLE);
        }
    }

    public String getEmptyHint() {
        return emptyHint;
    }

    public void setEmptyHint(String emptyHint) {
        this.emptyHint = emptyHint;
        // This re-applies the text the view currently shows, so a new hint appears at once when
        // the sub-text is empty. Text that is showing the previous hint is treated as real
        // sub-text and kept.
        setSubText(subTextView.getText() != null ? subTextView.getText().toString() : "");
    }

    public void setValueText(String text) {
        addValueView(text, null);
    }

    public void addValueView(String text, String contentDescription) {
        // Each call creates a new TextView, and setValueView puts it in place of any earlier value
        // view.
        valueView = new TextView(getContext());
        valueView.setText(text);
        if (contentDescription != null) {
            valueView.setContentDescription(contentDescription);
        }
        // getTextSize returns pixels while setTextSize takes scaled units. Example: a 48 px title
        // on a density 3.0 screen gives 16.
        valueView.setTextSize(titleView.getTextSize() / getResources().getDisplayMetrics().density);
        valueView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        valueView.setGravity(Gravity.CENTER_VERTICAL);

        int minPadding = DisplayUtils.dpToPixelSize(getContext(), 15);

        if (useSmallPadding) {
            int topBottomPadding = DisplayUtils.dpToPixelSize(getContext(), 6);
            valueView.setPadding(minPadding, topBottomPadding, minPadding, topBottomPadding);
            // Small mode removes the minimum height. The other branch passes 50 to dpToPixelSize
            // for the minimum.
            valueView.setMinimumHeight(0);
        }
        else {
            valueView.setPadding(minPadding, minPadding, minPadding, minPadding);
            valueView.setMinimumHeight(DisplayUtils.dpToPixelSize(getContext(), 50));
        }

        setValueView(valueView);
    }

    public String getValueText() {
        // This reads the last TextView made by addValueView. A view passed directly to
        // setValueView is not tracked, and the result is null until addValueView has run.
        return valueView != null ? valueView.getText().toString() : null;
    }

    public String getTitleText() {
        return titleView != null ? titleView.getText().toString() : null;
    }

    public void setStartImageListener(int imageResId, OnClickListener listener) {
        setStartImageTinted(imageResId, listener, 0);
    }

    public void setStartImageTinted(int imageResId, OnClickListener listener, int colorResId) {
        // An imageResId of 0 hides the image and leaves its listener and tint as they were.
        if (imageResId != 0) {
            startImageView.setImageResource(imageResId);
            startImageView.setVisibility(View.VISIBLE);
            startImageView.setOnClickListener(listener);

            // A colorResId of 0 skips tinting, so a tint from an earlier call stays.
            if (colorResId != 0) {
                startImageView.setColorFilter(getResources().getColor(colorResId), PorterDuff.Mode.SRC_ATOP);
            }
        }
        else {
            startImageView.setVisibility(GONE);
        }
    }

    @SuppressWarnings({
                "deprecation",
                "ResourceAsColor"
    })
    public void setStartImage(int imageResId) {
        // Passing -1 leaves the compound drawable padding unchanged, because only positive spacing
        // is applied.
        setTitleDrawable(imageResId, -1);
    }

    public void setTitleDrawable(int imageResId, int spaceDpFromIcon) {
        final Resources resources = getResources();
        // The is_rtl resource chooses the drawable slot: right in RTL, left otherwise. An
        // imageResId of 0 clears the slot.
        final boolean isRtl = resources.getBoolean(Bools.is_rtl);

        if (isRtl) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageResId, 0);
        }
        else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
        }

        if (spaceDpFromIcon > 0) {
            titleView.setCompoundDrawablePadding(DisplayUtils.dpToPixelSize(getContext(), spaceDpFromIcon));
        }
    }

    public void setSubTextDrawable(Drawable drawable, int color) {
        subTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // mutate() keeps the color filter from affecting other users of the same drawable state.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        drawable.setBounds(0, 0, DisplayUtils.dpToPixelSize(getContext(), 25),
                DisplayUtils.dpToPixelSize(getContext(), 25));
    }

    public void setSelector(Drawable drawable) {
        // A null drawable is ignored, so this and setDividerColor cannot clear a background;
        // disableClicks is what clears the container's.
        if (drawable != null) {
            setViewBackground(container, drawable);
        }
    }

    public void setDividerColor(Drawable drawable) {
        if (drawable != null) {
            setViewBackground(dividerView, drawable);
        }
    }

    public void disableClicks() {
        setClickable(false);
        container.setClickable(false);
        setViewBackground(container, null);
    }

    /**
     * The value view always sits at index 2 of the title container. An existing child at that
     * index is removed first. Example: with 3 children, the one at index 2 is replaced; with 2
     * children, the new view is appended.
     */
    public void setValueView(final View valueView) {
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_RIGHT is added alongside ALIGN_PARENT_END for platforms that ignore the
        // relative rule.
        valueParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        valueParams.addRule(RelativeLayout.START_OF, Ids.title);

        RelativeLayout titleContainer = findViewById(Ids.title_container);
        if (titleContainer.getChildCount() > 2) {
            titleContainer.removeViewAt(2);
        }
        titleContainer.addView(valueView, 2, valueParams);
    }

    public void setDisabledClickableState(int colorId) {
        // The argument goes to setTextColor as a color value. A value of 0 leaves both colors
        // unchanged.
        if (colorId != 0) {
            subTextView.setTextColor(colorId);
            titleView.setTextColor(colorId);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        bundle.putCharSequence("emptyHint", emptyHint);
        // The title, label and value text are not saved; only the sub-text, the hint and the
        // padding flag are.
        bundle.putCharSequence("subText", subTextView.getText());
        bundle.putBoolean("useSmallPadding", useSmallPadding);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;

            CharSequence emptyHint = bundle.getCharSequence("emptyHint");
            // emptyHint is restored before setSubText, so an empty saved sub-text shows the
            // restored hint.
            this.emptyHint = emptyHint != null ? emptyHint.toString() : null;

            CharSequence subText = bundle.getCharSequence("subText");
            setSubText(subText != null ? subText.toString() : null);

            state = bundle.getParcelable("instanceState");

            // This affects only later setText and addValueView calls, since setSubText does not
            // read it.
            useSmallPadding = bundle.getBoolean("useSmallPadding", false);
        }
        // Non-Bundle states are passed to super unchanged.
        super.onRestoreInstanceState(state);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        initViews(context);

        // retrieve attributes
        TypedArray clickableArray = getContext().obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.clickable
        });
        // If the attribute is absent, the row defaults to clickable.
        boolean clickable = clickableArray.getBoolean(0, true);
        clickableArray.recycle();

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.FormField);
        String title = attributes.getString(Styleables.FormField_title);
        String subText = attributes.getString(Styleables.FormField_subText);
        // The shared hint attribute becomes the sub-text's fallback. It is applied only if
        // setSubText runs, which here needs a subText attribute.
        emptyHint = attributes.getString(Styleables.FormField_hint);
        Drawable divider = attributes.getDrawable(Styleables.FormField_divider);

        attributes.recycle();

        // set values to views
        if (title != null) {
            setText(title);
        }

        if (subText != null) {
            setSubText(subText);
        }

        if (!clickable) {
            disableClicks();
        }

        // A null divider is ignored, so the layout's own divider background stays.
        setDividerColor(divider);
    }

    /**
     * If the layout lacks one of these ids, that field is null and the methods that use it throw.
     */
    protected void initViews(Context context) {
        LayoutHolder layout = LayoutHolder.inflate(Layouts.selection_button, context, this);
        container = layout.findView(Ids.container);
        titleView = layout.findView(Ids.title);
        startImageView = layout.findView(Ids.start_image);
        labelView = layout.findView(Ids.label);
        subTextView = layout.findView(Ids.sub_text);
        // The sub-text is drawn in its own hint text color.
        subTextView.setTextColor(subTextView.getCurrentHintTextColor());
        dividerView = layout.findView(Ids.divider);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only this layout's clickable flag changes. The inner container's listener and
        // clickability are left as they are; disabled rows are faded to 0.3 alpha.
        setClickable(enabled);
        if (enabled) {
            setAlpha(1.0f);
        }
        else {
            setAlpha(0.3f);
        }
    }

    /**
     * A null view is skipped and a null drawable removes the background.
     */
    private static void setViewBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }
}
