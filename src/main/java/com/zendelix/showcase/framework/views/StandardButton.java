/*
 * A button that fades to 35% opacity whenever it is disabled and returns to full opacity when
 * enabled; otherwise it behaves as a standard AppCompat button.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class StandardButton extends AppCompatButton {

    public StandardButton(Context context) {
        super(context);
    }

    public StandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button stays visible but faded rather than hidden.
        setAlpha(enabled ? 1.0f : 0.35f);
    }
}
