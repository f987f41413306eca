/*
 * Holds fixed integer resource ids for the error, empty and retry text strings.
 */
package com.zendelix.datacollector;

public final class ResourceIds {

    public static final class TextIds {
        public static final int errorTextRes = 2131952495;
        public static final int emptyTextRes = 2131952626;
        public static final int retryTextRes = 2131952627;
    }
}
