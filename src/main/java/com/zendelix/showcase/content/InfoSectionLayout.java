/*
 * Provides a vertical container for detail screens. It starts hidden except in the layout preview,
 * and no method here makes it visible again. Its protected helpers append styled rows built in
 * code: selection buttons, collapsible info items, section headers, dividers and colored spacers.
 * Most helpers insert at getChildCount(), so rows appear in the order the helpers are called;
 * addColoredSpacer also accepts an explicit index. Buttons and items share one styling path: a
 * gray divider drawable, an optional count label and an optional title drawable.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.showcase.content.verbose.views.CollapsibleInfoView;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;
import com.zendelix.units.PlaceholderBuilder;

/**
 * Background {@link LinearLayout} for use in detailed info fragments
 */
public class InfoSectionLayout extends LinearLayout {

    public InfoSectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    private void initLayout(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        // In the layout preview the container stays visible so its contents render; at runtime it
        // begins gone.
        if (!isInEditMode()) { // hidden outside of the layout preview
            setVisibility(GONE);
        }
    }

    protected SelectionButton addButtonFromResource(int resId) {
        return addButton(getContext().getString(resId));
    }

    /**
     * A count of -1 is the sentinel for no count label.
     */
    protected SelectionButton addButton(String title) {
        return addCountedButton(title, -1);
    }

    /**
     * Passes count -1, so the button gets the title drawable but no count label.
     */
    protected SelectionButton addCountedButtonFromResource(int resId, @DrawableRes int drawableResId) {
        return addStyledButton(getContext().getString(resId), -1, drawableResId);
    }

    /**
     * A drawable id of 0 means no title drawable.
     */
    protected SelectionButton addCountedButton(String title, int count) {
        return addStyledButton(title, count, 0);
    }

    /**
     * Any count other than -1, including 0, shows a label: count 3 gives the text "3" plus the
     * entry_quantity plural text for 3. A non-zero resId adds a title drawable with size argument
     * 16. Each button gets its own divider drawable and is appended at full width.
     */
    protected SelectionButton addStyledButton(String title, int count, @DrawableRes int resId) {
        SelectionButton selectionButton = new SelectionButton(getContext());
        selectionButton.setText(title);
        Drawable divider = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.oa_gray_divider));
        selectionButton.setDividerColor(divider);
        if (count != -1) {
            selectionButton.setLabel(Integer.toString(count),
                    PlaceholderBuilder.ofQuantity(getContext(), R.plurals.entry_quantity, count).getText());
        }
        if (resId != 0) {
            selectionButton.setTitleDrawable(resId, 16);
        }
        addView(selectionButton,
                getChildCount(),
                new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        return selectionButton;
    }

    /**
     * Uses the same count and drawable rules as addStyledButton, but builds a CollapsibleInfoView.
     */
    protected CollapsibleInfoView addStyledItem(String title, int count, @DrawableRes int resId) {
        CollapsibleInfoView infoView = new CollapsibleInfoView(getContext());
        infoView.setText(title);
        Drawable divider = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.oa_gray_divider));
        infoView.setDividerColor(divider);
        if (count != -1) {
            infoView.setLabel(Integer.toString(count),
                    PlaceholderBuilder.ofQuantity(getContext(), R.plurals.entry_quantity, count).getText());
        }
        if (resId != 0) {
            infoView.setTitleDrawable(resId, 16);
        }
        addView(infoView,
                getChildCount(),
                new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        return infoView;
    }

    protected void addSectionHeaderFromResource(int resId, boolean showSeparator, boolean showDivider) {
        addSectionHeader(getContext().getString(resId), showSeparator, showDivider);
    }

    /**
     * With showSeparator, a 26 dp gray spacer comes first. Next is a 20 sp medium-weight header
     * with 16 dp horizontal and 6 dp vertical padding on the same gray background. With
     * showDivider, a 1 dp divider follows, so all three views end up in that order at the end.
     */
    protected void addSectionHeader(String header, boolean showSeparator, boolean showDivider) {
        if (showSeparator) {
            addColoredSpacer(R.color.oa_gray_background, getChildCount(), 26);
        }

        TextView textView = new TextView(getContext());
        textView.setText(header);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int horizontalPadding = DisplayUtils.dpToPixelSize(getContext(), 16);
        int verticalPadding = DisplayUtils.dpToPixelSize(getContext(), 6);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        ViewExtensionsKt.setMediumTypeface(textView);
        textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_background));
        addView(textView,
                getChildCount(),
                new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        if (showDivider) {
            addDivider(getChildCount());
        }
    }

    /**
     * The divider is a 1 dp spacer in the divider color; a position of -1 appends it instead of
     * inserting it.
     */
    protected void addDivider(int position) {
        addColoredSpacer(R.color.oa_gray_divider, position, 1);
    }

    /**
     * The height is given in dp and converted to pixels. A position of -1 takes the addView
     * overload without an index, which appends; any other value must be a valid child index for
     * the insert.
     */
    protected void addColoredSpacer(int resId, int position, int height) {
        View spacer = new View(getContext());
        spacer.setBackgroundColor(ContextCompat.getColor(getContext(), resId));
        if (position == -1) {
            addView(spacer,
                    new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DisplayUtils.dpToPixelSize(getContext(), height)));
        } else {
            addView(spacer, position,
                    new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DisplayUtils.dpToPixelSize(getContext(), height)));
        }
    }
}
