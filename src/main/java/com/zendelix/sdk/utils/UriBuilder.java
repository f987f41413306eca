package com.zendelix.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class UriBuilder {

    private final List<String> mPathComponents = new ArrayList<>();
    // Insertion-ordered, so parameters appear in the order they were first added; putting an
    // existing key again keeps its position but replaces its value.
    private final Map<String, String> mQueryParameters = new LinkedHashMap<>();

    private String mScheme;
    private String mAuthority;

    public static String joinTokens(String sep, Iterable<String> tokens) {
        return joinTokens(sep, tokens, null);
    }

    public interface StringConverter<T> {
        String asString(T value);
    }

    // sep goes only between tokens. A null iterable gives an empty string, and a null element is
    // appended as the text "null". Because of erasure, the unchecked cast of the converter's
    // result never fails at runtime.
    public static <T> String joinTokens(String sep, Iterable<T> tokens, StringConverter<T> stringConverter) {
        StringBuilder sb = new StringBuilder();
        if (tokens != null) {
            boolean first = true;
            Iterator<T> it = tokens.iterator();
            while (it.hasNext()) {
                T value = it.next();
                if (first) {
                    first = false;
                } else {
                    sb.append(sep);
                }

                if (stringConverter != null) {
                    value = (T)stringConverter.asString(value);
                }
                sb.append(value);
            }
        }

        return sb.toString();
    }

    public UriBuilder scheme(String scheme) {
        mScheme = scheme;
        return this;
    }

    public UriBuilder authority(String authority) {
        mAuthority = authority;
        return this;
    }

    public UriBuilder appendPath(String path) {
        if (path != null && !path.isEmpty()) {
            mPathComponents.add(path);
        }
        return this;
    }

    // Adds an extra slash; for example, segments [a, ""] become "/a/", whereas appendPath ignores
    // an empty string.
    public UriBuilder appendEmptyPathSegment() {
        mPathComponents.add("");
        return this;
    }

    public UriBuilder appendQueryParameter(String key, String value) {
        mQueryParameters.put(key, value);
        return this;
    }

    public UriBuilder removeQueryParameter(String key) {
        mQueryParameters.remove(key);
        return this;
    }

    public UriBuilder clearQuery() {
        mQueryParameters.clear();
        return this;
    }

    public UriBuilder removePath(String path) {
        mPathComponents.remove(path);
        return this;
    }

    public URI build() {
        try {
            // Scheme and authority must both be set before build, because concat throws
            // NullPointerException on a null receiver or argument.
            String result = mScheme.concat("://").concat(mAuthority);

            String path = createPath();
            if (path != null) {
                result += path;
            }

            String query = createQuery();
            if (query != null) {
                result += "?" + query;
            }

            return new URI(result);
        } catch (URISyntaxException e) {
            // A malformed result surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private String createPath() {
        if (!mPathComponents.isEmpty()) {
            return "/" + joinTokens("/", mPathComponents);
        } else {
            return null;
        }
    }

    // Returns null when there are no parameters, so build adds no "?". For example, the value
    // "a%2520b" decodes to "a b" and is encoded as "a+b". A parameter whose value is null is left
    // out, since decoding and encoding null both give null. Keys are used as given, without
    // encoding.
    public String createQuery() {
        if (!mQueryParameters.isEmpty()) {
            List<String> tokens = new ArrayList<>();
            for (Map.Entry<String, String> entry : mQueryParameters.entrySet()) {
                String value = entry.getValue();
                value = safeDecode(value);
                String encodedValue = encode(value);
                if (encodedValue != null) {
                    tokens.add(entry.getKey().concat("=").concat(encodedValue));
                }
            }

            return joinTokens("&", tokens);
        }
        return null;
    }

    private static String encode(String value) {
        String encodedValue = null;
        if (value != null) {
            try {
                encodedValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encodedValue;
    }

    private static String decode(String value) {
        String decodedValue = null;
        if (value != null) {
            try {
                decodedValue = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return decodedValue;
    }

    // Each round decodes once. Decoding stops when the text stops changing, when decode yields
    // null, or after 10 rounds; for example, "a%2520b" becomes "a%20b", then "a b", then stops. A
    // malformed escape such as "%zz" makes URLDecoder throw, and the value from before that round
    // is kept.
    private static String safeDecode(String value) {
        // values may be encoded several times, so decode until nothing changes (at most 10 rounds)
        int counter = 0;
        while (true) {
            String encodedValue = null;
            try {
                encodedValue = decode(value);
            } catch (IllegalArgumentException e) {
                // do not re-throw
                e.printStackTrace();
                encodedValue = value;
            }
            counter++;

            if (encodedValue == null || encodedValue.equals(value) || counter >= 10) {
                value = (encodedValue != null ? encodedValue : value);
                break;
            }

            value = encodedValue;
        }

        return value;
    }

    // Splits on & and then on =, keeping only pairs with exactly two parts, so "k=" and "k=a=b"
    // are dropped. A later duplicate key overwrites the earlier one, and only values, not keys,
    // are decoded.
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> parts = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            String[] values = query.split("&");
            for (String keyValue : values) {
                String[] keyValueTokens = keyValue.split("=");
                if (keyValueTokens.length == 2) {
                    String value = safeDecode(keyValueTokens[1]);
                    parts.put(keyValueTokens[0], value);
                }
            }
        }

        return parts;
    }
}
