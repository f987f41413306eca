/*
 * A TextInputLayout that builds its own multi-line edit field in code, adds it as a child, and
 * configures it from the hint, floatingHint and android:inputType attributes. When floatingHint is
 * set, focus and text-change callbacks switch the label between hint and floatingHint. Instance
 * state is wrapped in a Bundle that also carries the edit field's text.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zendelix.framework.Resources2.Styleables;

public class FloatingLabelLayout extends TextInputLayout {

    /**
     * Created in the constructor, so it is non-null for the life of the view.
     */
    FocusEditText input;

    public FloatingLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        input = new FocusEditText(context);
        // TextInputLayout is a LinearLayout, so its children take LinearLayout params: full width,
        // with height wrapping the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(params);

        // Enable multi line.
        input.setSingleLine(false);

        input.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);

        // TextInputLayout adopts an EditText child as its edit text, so getEditText() returns this
        // field afterwards.
        this.addView(input);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.FormField);

        final String hint = attributes.getString(Styleables.FormField_hint);
        final String floatingHint = attributes.getString(Styleables.FormField_floatingHint);

        attributes.recycle();

        // Retrieve input type from Android attributes.
        TypedArray attributes2 = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.inputType });
        // The -1 default marks the attribute as absent; only values above -1 are applied,
        // otherwise the field keeps its default input type.
        int inputType = attributes2.getInteger(0, -1);
        attributes2.recycle();

        if (inputType > -1) {
            input.setInputType(inputType);
        }

        if (hint != null) {
            setHint(hint);
        }

        // Both listeners are added only when floatingHint is given; without it the label stays
        // fixed at hint.
        if (floatingHint != null) {
            input.setFocusListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // This is called from FocusEditText.onFocusChanged, not through the view's
                    // public focus listener.
                    updateHint(input, hint, floatingHint);
                }
            });

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This runs after every edit, so clearing the text while the field is
                    // unfocused switches the label back to hint.
                    updateHint(input, hint, floatingHint);
                }
            });
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // The parent state is stored under "state" so that restore can unwrap it and give super
        // the state it produced, not this Bundle.
        b.putParcelable("state", super.onSaveInstanceState());
        if (getEditText() != null) {
            b.putString("editText", getEditText().getText().toString());
        }
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle)state;
            if (getEditText() != null) {
                // If the Bundle has no "editText" entry, getString returns null and the field is
                // cleared.
                getEditText().setText(b.getString("editText"));
            }
            state = ((Bundle)state).getParcelable("state");
        }
        super.onRestoreInstanceState(state);
    }

    public void setTextValue(String text) {
        input.setText(text);
    }

    public String getTextValue() {
        return input.getText() != null ? input.getText().toString() : null;
    }

    private void updateHint(EditText input, String hint, String floatingHint) {
        // Example: unfocused with the text "abc" shows floatingHint; when focused, or when the
        // text is empty, it shows hint.
        setHint(!input.hasFocus() && input.length() != 0 ? floatingHint : hint);
    }

    /**
     * An edit text that reports focus changes to one listener set through setFocusListener,
     * separate from any listener set with setOnFocusChangeListener.
     */
    private class FocusEditText extends TextInputEditText {

        private OnFocusChangeListener focusListener;

        public FocusEditText(Context context) {
            super(context);
        }

        public void setFocusListener(OnFocusChangeListener listener) {
            focusListener = listener;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            if (focusListener != null) {
                // At this point hasFocus() already reports the new focus state, which updateHint
                // reads.
                focusListener.onFocusChange(this, focused);
            }
        }
    }
}
