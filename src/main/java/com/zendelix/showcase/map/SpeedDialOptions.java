/*
 * Options for a speed dial control, built through a nested Builder in which -1 and null act as
 * "not set" values. create fills in the top offset from the status bar height and a fixed menu
 * resource. newBuilder copies every field into a new Builder so options can be changed and
 * rebuilt, but the margin and offset arrays are copied by reference, so setting a margin or offset
 * on that builder also changes the options it came from.
 */
package com.zendelix.showcase.map;

import android.app.Activity;
import android.view.View;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

public class SpeedDialOptions {
    public final boolean enabled;
    /**
     * Indexed start 0, top 1, end 3; index 2 has no setter and stays -1, and offsets only has a
     * setter for index 1.
     */
    public final int[] margins;
    public final int[] offsets;
    public final Integer title;
    public final Boolean fabVisible;
    public final Integer iconRes;
    public final Boolean compassVisible;
    public final Boolean hidden;
    public final Boolean animated;
    /**
     * -1 is the default when no anchor is set.
     */
    public final int anchor;
    public final Integer menuRes;

    private SpeedDialOptions(final Builder builder) {
        enabled = builder.enabled;
        margins = builder.margins;
        offsets = builder.offsets;
        title = builder.title;
        fabVisible = builder.fabVisible;
        iconRes = builder.iconRes;
        compassVisible = builder.compassVisible;
        hidden = builder.hidden;
        animated = builder.animated;
        anchor = builder.anchor;
        menuRes = builder.menuRes;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static SpeedDialOptions create(Activity activity) {
        int statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
        // A -1 status bar height is treated as 0, so the top offset becomes 0 rather than the -1
        // unset value.
        if (statusBarHeight == -1) {
            statusBarHeight = 0;
        }

        return SpeedDialOptions.builder()
            .setOffsetTop(statusBarHeight)
            .setMenuRes(R.menu.map_additional_options_speed_dial_menu)
            .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean enabled = false;
        private int[] margins = new int[] { -1, -1, -1, -1 };
        private int[] offsets = new int[] { -1, -1, -1, -1 };
        private int anchor = -1;
        private Integer title = null;
        private Boolean compassVisible = null;
        private Boolean fabVisible = null;
        private Integer iconRes = View.GONE;
        private Boolean hidden = null;
        private Boolean animated = null;
        private Integer menuRes = null;

        public Builder() {
        }

        /**
         * Fields are taken over one to one, with the arrays shared rather than duplicated.
         */
        public Builder(SpeedDialOptions options) {
            enabled = options.enabled;
            margins = options.margins;
            offsets = options.offsets;
            title = options.title;
            fabVisible = options.fabVisible;
            iconRes = options.iconRes;
            compassVisible = options.compassVisible;
            hidden = options.hidden;
            animated = options.animated;
            anchor = options.anchor;
            menuRes = options.menuRes;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setMarginStart(int marginStart) {
            margins[0] = marginStart;
            return this;
        }

        public Builder setMarginTop(int topMargin) {
            margins[1] = topMargin;
            return this;
        }

        public Builder setMarginEnd(int marginEnd) {
            margins[3] = marginEnd;
            return this;
        }

        public Builder setOffsetTop(int offsetTop) {
            offsets[1] = offsetTop;
            return this;
        }

        public Builder setAnchor(int anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setFabVisible(boolean fabVisible) {
            this.fabVisible = fabVisible;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setCompassVisible(boolean visible) {
            this.compassVisible = visible;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder setMenuRes(Integer menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        /**
         * An unset (null) value counts as not visible.
         */
        public boolean isFabVisible() {
            return fabVisible != null && fabVisible;
        }

        public int getMarginStart() {
            return margins[0];
        }

        public int getMarginTop() {
            return margins[1];
        }

        public int getMarginEnd() {
            return margins[3];
        }

        public int getOffsetTop() {
            return offsets[1];
        }

        /**
         * Returns the part of the top margin left over after the status bar, e.g. margin 100 with
         * a 72 pixel status bar gives 28, while a status bar of 120 or an unset margin gives 0.
         */
        public int getTopInset(Activity activity) {
            int topMargin = margins[1];
            if (topMargin == -1) {
                return 0;
            }

            int statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
            if (statusBarHeight == -1) {
                statusBarHeight = 0;
            }

            return (statusBarHeight > topMargin) ? 0 : (topMargin - statusBarHeight);
        }

        public SpeedDialOptions build() {
            return new SpeedDialOptions(this);
        }
    }
}
