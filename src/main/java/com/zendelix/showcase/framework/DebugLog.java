/*
 * Forwards error, debug and warning messages to android.util.Log, but only while
 * DeveloperSettings.isWriteLogEnabled() returns true, checked on every call; debug is a second
 * name for logDebug.
 */
package com.zendelix.showcase.framework;

import android.util.Log;

import com.zendelix.showcase.DeveloperSettings;

public class DebugLog {

    public static void logError(String tag, String text) {
        if (DeveloperSettings.isWriteLogEnabled()) {
            Log.e(tag, text);
        }
    }

    public static void logDebug(String tag, String text) {
        if (DeveloperSettings.isWriteLogEnabled()) {
            Log.d(tag, text);
        }
    }

    public static void debug(String tag, String text) {
        logDebug(tag, text);
    }

    public static void logWarning(String tag, String text) {
        if (DeveloperSettings.isWriteLogEnabled()) {
            Log.w(tag, text);
        }
    }

}
