package com.zendelix.showcase.content.verbose.detail;

import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.zendelix.showcase.framework.views.StandardButton;

import java.util.List;

/**
 * Observer that forwards each emitted list, together with the six captured views and the fragment,
 * to a static handler on OoiDetailedSectionsFragment; the captured references are fixed at
 * construction.
 */
public final class SectionsObserver implements Observer {
    public final View view;
    public final StandardButton bookingButton;
    public final OoiDetailedSectionsFragment fragment;
    public final LinearLayout sectionsLayout;
    public final LinearLayout buttonsLayout;
    public final StandardButton inquireButton;

    public SectionsObserver(View view, StandardButton bookingButton, OoiDetailedSectionsFragment fragment, LinearLayout sectionsLayout, LinearLayout buttonsLayout, StandardButton inquireButton) {
        this.view = view;
        this.bookingButton = bookingButton;
        this.fragment = fragment;
        this.sectionsLayout = sectionsLayout;
        this.buttonsLayout = buttonsLayout;
        this.inquireButton = inquireButton;
    }

    @Override
    public final void onChanged(Object sections) {
        // The emitted value is cast to List without a check, so the observed LiveData must only
        // ever emit lists or null.
        OoiDetailedSectionsFragment.bindSections(this.view, this.bookingButton, this.fragment, this.sectionsLayout, this.buttonsLayout, this.inquireButton, (List) sections);
    }
}
