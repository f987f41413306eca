/*
 * Immutable pair of a collapsed flag and a position, created only through the nested Builder.
 * Builder fields that are never set keep the Java defaults, false and 0.
 */
package com.zendelix.showcase.framework.navigation;

public class MenuConfig {

    public final boolean collapsed;
    public final int position;

    /**
     * The builder's current values are copied here, so later setter calls on the same builder
     * don't change an already built config.
     */
    private MenuConfig(Builder builder) {
        this.collapsed = builder.collapsed;
        this.position = builder.position;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private boolean collapsed;
        private int position;

        public Builder setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public MenuConfig build() {
            return new MenuConfig(this);
        }
    }
}
