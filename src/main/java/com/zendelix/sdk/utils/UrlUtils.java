package com.zendelix.sdk.utils;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Helper class for urls entered by hand, which often lack their scheme.
 */
public final class UrlUtils {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");

    private UrlUtils() {
    }

    /**
     * Returns the url with "http://" in front when it has no scheme, for example "www.example.com"
     * gives "http://www.example.com"; a url with a scheme, null or an empty string comes back as
     * it is.
     */
    @Nullable
    public static String ensureHttpUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        final String trimmed = url.trim();
        if (trimmed.isEmpty() || SCHEME.matcher(trimmed).find()) {
            return trimmed;
        }
        return (trimmed.startsWith("//") ? "http:" : "http://") + trimmed;
    }
}
