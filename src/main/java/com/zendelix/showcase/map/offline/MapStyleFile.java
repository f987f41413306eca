package com.zendelix.showcase.map.offline;

import android.content.Context;

import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.map.http.TileHostProvider;

import java.util.Locale;

import okhttp3.Request;

/**
 * Map style file
 */
public enum MapStyleFile {

    ZENDELIX("https://maps.example/map/v1/static/styles/default.json");

    private final String mUrl;

    MapStyleFile(String url) {
        mUrl = url;
    }

    /**
     * Propagates any failure from building the request to the caller.
     */
    public Request createRequest(Context context) throws Throwable{
        return TileHostProvider.buildRequest(context, mUrl);
    }

    /**
     * @return The type as name, to be used as identifier.
     */
    public String getKey() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Tries to parse the name as a type, generating a log entry if the name is unknown
     *
     * @param name The name
     * @return The type or null if unknown
     */
    public static MapStyleFile fromName(String name) {
        try {
            // Case-insensitive: "zendelix" and "ZendeLix" both resolve. A null name
            // throws NullPointerException, which is not caught here.
            return MapStyleFile.valueOf(name.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            DebugLog.logError("MapStyleFile", "unknown type: " + name);
            return null;
        }
    }

}
