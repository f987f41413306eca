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
public final class _$$Lambda$OoiDetailedSectionsFragment$9jOgvrIFtDMbH3DBt4yCEuzTrXs implements Observer {
    public final View f$0;
    public final StandardButton f$1;
    public final OoiDetailedSectionsFragment f$2;
    public final LinearLayout f$3;
    public final LinearLayout f$4;
    public final StandardButton f$5;

    public _$$Lambda$OoiDetailedSectionsFragment$9jOgvrIFtDMbH3DBt4yCEuzTrXs(View view, StandardButton standardButton, OoiDetailedSectionsFragment ooiDetailedSectionsFragment, LinearLayout linearLayout, LinearLayout linearLayout2, StandardButton standardButton2) {
        this.f$0 = view;
        this.f$1 = standardButton;
        this.f$2 = ooiDetailedSectionsFragment;
        this.f$3 = linearLayout;
        this.f$4 = linearLayout2;
        this.f$5 = standardButton2;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        // The emitted value is cast to List without a check, so the observed LiveData must only
        // ever emit lists or null.
        OoiDetailedSectionsFragment._lambda$9jOgvrIFtDMbH3DBt4yCEuzTrXs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (List) obj);
    }
}
