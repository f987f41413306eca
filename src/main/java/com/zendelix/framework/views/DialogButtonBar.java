/*
 * A RelativeLayout that inflates a positive and a negative button into itself and sets their text
 * from the positiveText and negativeText XML attributes. The setters pass text and click listeners
 * directly to the two buttons.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zendelix.framework.Resources2.Ids;
import com.zendelix.framework.Resources2.Layouts;
import com.zendelix.framework.Resources2.Styleables;

public class DialogButtonBar extends RelativeLayout {

    private Button positiveButton;

    private Button negativeButton;

    /**
     * The buttons exist once this returns, so every setter below can be called right after
     * construction.
     */
    public DialogButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * If the inflated layout has no view with the expected id, the button field is null and these
     * setters throw NullPointerException.
     */
    public void setPositiveButtonText(CharSequence text) {
        positiveButton.setText(text);
    }

    public void setNegativeButtonText(CharSequence text) {
        negativeButton.setText(text);
    }

    public void setPositiveButtonClickListener(OnClickListener l) {
        positiveButton.setOnClickListener(l);
    }

    public void setNegativeButtonClickListener(OnClickListener l) {
        negativeButton.setOnClickListener(l);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // This must run before the text setters below, because they dereference the button fields.
        initButtons(context);

        // retrieve attributes
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.DialogButtonBar);

        String positiveText = attributes.getString(Styleables.DialogButtonBar_positiveText);
        String negativeText = attributes.getString(Styleables.DialogButtonBar_negativeText);

        attributes.recycle();

        // set values to views
        setPositiveButtonText(positiveText);
        // A missing attribute gives null from getString, and setText shows that as empty text.
        setNegativeButtonText(negativeText);
    }

    private void initButtons(Context context) {
        // The Context overload of LayoutHolder.inflate attaches the inflated layout to this bar,
        // so the buttons become its children.
        LayoutHolder layout = LayoutHolder.inflate(Layouts.dialog_button_bar, context, this);
        positiveButton = layout.findView(Ids.positive_button);
        negativeButton = layout.findView(Ids.negative_button);
    }
}
