package com.zendelix.sdk;

public final class R {
    private R() {
    }
    public static final class style {
        private style() {
        }
        public static final int AppBaseTheme = 2132017160;
        public static final int AppTheme = 2132017161;
    }
}
