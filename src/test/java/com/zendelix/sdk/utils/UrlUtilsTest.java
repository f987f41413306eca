/*
 * Checks that ensureHttpUrl adds http to a bare host or a scheme-relative url. It leaves a url
 * that has a scheme, an empty string and null unchanged.
 */
package com.zendelix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UrlUtilsTest {

    @Test
    public void addsHttpOnlyWhereTheSchemeIsMissing() {
        assertEquals("http://www.example.com/a", UrlUtils.ensureHttpUrl("www.example.com/a"));
        // A scheme-relative url gets only the scheme, not a second pair of slashes.
        assertEquals("http://www.example.com", UrlUtils.ensureHttpUrl("//www.example.com"));
        assertEquals("https://example.com", UrlUtils.ensureHttpUrl("https://example.com"));
        assertEquals("", UrlUtils.ensureHttpUrl(""));
        assertNull(UrlUtils.ensureHttpUrl(null));
    }
}
