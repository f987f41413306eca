/*
 * Holds the state shared by every entry in the map selection list. Each entry has an immutable
 * name plus a title, caption resource, subtitle, help key, icon URL, access level, pay feature,
 * and enabled and pro flags. Subclasses fill these through the protected setters in their
 * constructors and report their row kind through getType. The holders in this package read them
 * back through the public getters while binding.
 */
package com.zendelix.showcase.map.items;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.sdk.objects.project.map.PayFeature;

import org.jetbrains.annotations.NotNull;

public abstract class MapItem {

    /**
     * Row kinds with fixed integer ids, so a kind can be carried as an int and recovered with
     * fromId.
     */
    enum ItemType {
        HEADER(0),
        BASE_MAP(1),
        STYLE(2),
        ACTIVITY_LAYER(3),
        ADDITIONAL_LAYER(4);

        private final int mId;

        ItemType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Scans the values in declaration order. An id with no match falls back to HEADER:
         * fromId(4) gives ADDITIONAL_LAYER, but fromId(9) gives HEADER.
         */
        @NotNull
        public static ItemType fromId(int id) {
            for (ItemType itemType : values()) {
                if (itemType.getId() == id) {
                    return itemType;
                }
            }

            return HEADER;
        }

        boolean isNotHeader() {
            return this != HEADER;
        }

        boolean isAdditionalLayer() {
            return this == ADDITIONAL_LAYER;
        }
    }

    /**
     * Items start enabled unless a subclass calls setEnabled(false). MapItemHolder draws selection
     * only for enabled items.
     */
    private boolean enabled = true;
    private boolean proFeature;
    private String title;
    /**
     * Zero means no caption, as hasCaptionRes checks. The holder falls back to it only when the
     * title is null.
     */
    private @StringRes
    int captionRes;
    private String subtitle;
    private String helpKey;
    private String iconUrl;
    /**
     * Stays 0 when a subclass never sets it. MapItemHolder treats 0, 1 and 2 as icon styles, and
     * any other value as a cue to look at the pay feature.
     */
    private int accessLevel;
    private PayFeature payFeature;
    private final String name;

    @MainThread
    protected MapItem(@NotNull String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isProFeature() {
        return proFeature;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public @StringRes
    int getCaptionRes() {
        return captionRes;
    }

    public boolean hasCaptionRes() {
        return captionRes != 0;
    }

    public String getHelpKey() {
        return helpKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public PayFeature getPayFeature() {
        return payFeature;
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void setProFeature(boolean proFeature) {
        this.proFeature = proFeature;
    }

    protected void setTitle(@Nullable String title) {
        this.title = title;
    }

    protected void setCaptionRes(@StringRes int captionRes) {
        this.captionRes = captionRes;
    }

    protected void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    protected void setHelpKey(String helpKey) {
        this.helpKey = helpKey;
    }

    protected void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    protected void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    protected void setPayFeature(PayFeature payFeature) {
        this.payFeature = payFeature;
    }

    public abstract ItemType getType();
}
