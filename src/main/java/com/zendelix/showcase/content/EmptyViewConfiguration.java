/*
 * Carries the settings for the screen shown when a snippet list has no items. It is built through
 * Builder, or rebuilt from a Parcel so it can travel in fragment arguments. createView turns one
 * configuration into an inflated view: each part is filled from its setting or hidden when the
 * setting is absent, and ads are applied only when enabled. The button clears the back stack
 * before navigating to its target. The Parcel constructor and writeToParcel must read and write
 * the fields in the same order.
 */
package com.zendelix.showcase.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.framework.AdMobVisibility;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.views.AdMobView;

/**
 * Empty view configuration when the ooi snippet lists are empty. The following
 * information can be configured:
 * <p>
 * <ul>
 * <li>Title text</li>
 * <li>Hint text</li>
 * <li>Image resource id</li>
 * <li>Button navigation target and text</li>
 * </ul>
 */
public class EmptyViewConfiguration implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a Parcel, such as one read back from
     * fragment arguments; it delegates to the private Parcel constructor.
     */
    public final static Parcelable.Creator<EmptyViewConfiguration> CREATOR = new Parcelable.Creator<EmptyViewConfiguration>() {
        @Override
        public EmptyViewConfiguration createFromParcel(Parcel source) {
            return new EmptyViewConfiguration(source);
        }

        @Override
        public EmptyViewConfiguration[] newArray(int size) {
            return new EmptyViewConfiguration[size];
        }
    };

    /**
     * Drawable resource id; 0 means no image, and createView then hides the image view with GONE.
     */
    private final int imageResId;

    /**
     * When this is null, createView hides the title with INVISIBLE rather than GONE, so the title
     * still takes its space in the layout.
     */
    private final String title;

    private final String hint;

    private final String buttonText;

    /**
     * Passed to the host's navigateTo on click; the button only appears when both this and
     * buttonText are non-null.
     */
    private final String buttonTarget;

    /**
     * Builder defaults this to true, so ads are shown unless setAdsEnabled(false) is called.
     */
    private final boolean adsEnabled;

    /**
     * Reads in exactly the order writeToParcel writes: one int, four strings, then one byte.
     * Changing one side without the other shifts every later field. Any non-zero byte reads back
     * as true.
     */
    private EmptyViewConfiguration(Parcel in) {
        imageResId = in.readInt();
        title = in.readString();
        hint = in.readString();
        buttonText = in.readString();
        buttonTarget = in.readString();
        adsEnabled = in.readByte() != 0;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonTarget() {
        return buttonTarget;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Zero because nothing in the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageResId);
        dest.writeString(title);
        dest.writeString(hint);
        dest.writeString(buttonText);
        dest.writeString(buttonTarget);
        // The flag travels as a single byte, 1 for true and 0 for false.
        dest.writeByte(adsEnabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * a configuration that was already built.
     */
    private EmptyViewConfiguration(Builder builder) {
        imageResId = builder.imageResId;
        title = builder.title;
        hint = builder.hint;
        buttonText = builder.buttonText;
        buttonTarget = builder.buttonTarget;
        adsEnabled = builder.adsEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The parent only supplies layout params: attachToRoot is false, so the caller adds the
     * returned view itself, as OoiListFragment.addEmptyView does. A configuration with only a
     * title set shows just the title, with image, hint and button hidden.
     */
    public static View createView(BaseFragment fragment, EmptyViewConfiguration configuration, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
        View view = inflater.inflate(R.layout.view_ooi_snippets_fragment_empty, parent, false);
        TextView emptyTitle = view.findViewById(R.id.empty_view_text);
        ImageView emptyImage = view.findViewById(R.id.empty_view_image);
        TextView emptyHint = view.findViewById(R.id.empty_view_text_hint);
        Button emptyButton = view.findViewById(R.id.empty_view_button);

        // The ad view is looked up and handed to AdMobVisibility only when ads are enabled;
        // otherwise it stays as the layout defines it.
        if (configuration.isAdsEnabled()) {
            AdMobVisibility.applyToFragment(fragment, (AdMobView) view.findViewById(R.id.ad_view));
        }

        if (configuration.getTitle() != null) {
            emptyTitle.setText(configuration.getTitle());
        } else {
            emptyTitle.setVisibility(View.INVISIBLE);
        }

        if (configuration.getImageResId() != 0) {
            emptyImage.setImageResource(configuration.getImageResId());
        } else {
            emptyImage.setVisibility(View.GONE);
        }

        // The hint is hidden with GONE when it is null, or when setTrimmedTextOrHide returns false
        // for it.
        if (configuration.getHint() == null || !TextViewUtils.setTrimmedTextOrHide(emptyHint, configuration.getHint())) {
            emptyHint.setVisibility(View.GONE);
        }

        // Text without a target, or a target without text, hides the button entirely.
        if (configuration.getButtonText() != null && configuration.getButtonTarget() != null) {
            final String target = configuration.getButtonTarget();
            emptyButton.setText(configuration.getButtonText());
            emptyButton.setOnClickListener(v -> navigateToTarget(fragment, target, v));
        } else {
            emptyButton.setVisibility(View.GONE);
        }

        return view;
    }

    private static void navigateToTarget(BaseFragment fragment, String target, View v) {
        // The back stack is cleared first, and only then does navigation start.
        fragment.getHostCallbacks().clearBackStack();
        fragment.getHostCallbacks().navigateTo(target);
    }

    public static final class Builder {

        private int imageResId = 0;

        private String title;

        private String hint;

        private String buttonText;

        private String buttonTarget;

        private boolean adsEnabled = true;

        public Builder setImageResId(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setButtonTarget(String buttonTarget) {
            this.buttonTarget = buttonTarget;
            return this;
        }

        public Builder setAdsEnabled(boolean adsEnabled) {
            this.adsEnabled = adsEnabled;
            return this;
        }

        // The names most callers use for the setters above.
        public Builder imageResId(int imageResId) { return setImageResId(imageResId); }
        public Builder image(int imageResId) { return setImageResId(imageResId); }
        public Builder title(String title) { return setTitle(title); }
        /**
         * text and message are further names for the title and hint setters, not separate fields,
         * so the last call under either name wins.
         */
        public Builder text(String title) { return setTitle(title); }
        public Builder hint(String hint) { return setHint(hint); }
        public Builder message(String hint) { return setHint(hint); }
        public Builder buttonText(String buttonText) { return setButtonText(buttonText); }
        public Builder buttonTarget(String buttonTarget) { return setButtonTarget(buttonTarget); }
        /** Without text and target no button is shown (see createView), so hiding it clears both. */
        public Builder setShowButton(boolean show) { if (!show) { buttonText = null; buttonTarget = null; } return this; }
        /**
         * Passing true changes nothing; once hidden, the button only returns after both buttonText
         * and buttonTarget are set again.
         */
        public Builder showButton(boolean show) { return setShowButton(show); }

        /**
         * Each call creates a new configuration from the builder's current values, so one builder
         * can produce several variants.
         */
        public EmptyViewConfiguration build() {
            return new EmptyViewConfiguration(this);
        }

    }

}
