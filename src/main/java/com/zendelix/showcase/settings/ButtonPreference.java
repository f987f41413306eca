/*
 * A preference row that shows its title on a button and hands button clicks to a listener the
 * caller supplies. Binding puts the title on the button and routes its clicks through this
 * preference, which passes each click on to the stored listener if one is set.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zendelix.erzgebirge.R;

public class ButtonPreference extends Preference implements View.OnClickListener {

    /**
     * Read when each click happens, not at bind time, so the listener can be set or replaced after
     * the row is bound without binding it again.
     */
    private View.OnClickListener clickListener;

    public ButtonPreference(
            Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The button is looked up in the row's layout, which may not contain it; when it is
        // missing, the row still binds and only the title and click wiring are skipped.
        final Button preferenceButton = (Button) holder.itemView.findViewById(R.id.preference_button);
        if (preferenceButton != null) {
            preferenceButton.setText(getTitle());
            // The preference itself is registered rather than the stored listener, so the button
            // keeps working even if the listener is set or changed later.
            preferenceButton.setOnClickListener(this);
        }
    }

    /**
     * Sets the callback for when this button is clicked.
     *
     * @param clickListener the callback invoked when this view is clicked.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {

        // Clicks that arrive before any listener is set, or after it is set to null, are ignored.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
