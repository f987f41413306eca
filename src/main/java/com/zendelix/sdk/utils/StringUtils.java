package com.zendelix.sdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zendelix.resources.AppResourceIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for common string operations.
 */
public class StringUtils {

    /**
     * Searches for occurrences matching the regular expression pattern and returns
     * the string with the occurrences replaced with the replacement string.
     *
     * @param string            the input string to work with
     * @param regexPattern      a string compiled into a regular expression pattern
     * @param replacement       the replacement string used to replace the matched occurrences
     * @param ignoreCase        enable case-insensitive matching
     * @param multilineLiterals enable multiline mode, so that ^ and $ match at line boundaries
     * @return  the string with the pattern occurrences replaced with the replacement string
     */
    public static String replacingPattern(@NonNull String string, @NonNull String regexPattern, @NonNull String replacement, boolean ignoreCase, boolean multilineLiterals) {
        // With no flags set the match is case-sensitive and ^ and $ match only at the ends of the
        // whole input.
        int flags = 0;

        if (ignoreCase) {
            flags |= Pattern.CASE_INSENSITIVE;
        }

        if (multilineLiterals) {
            flags |= Pattern.MULTILINE;
        }

        Pattern pattern = Pattern.compile(regexPattern, flags);
        Matcher matcher = pattern.matcher(string);
        // The replacement is not literal: $ and backslash in it refer to groups or escapes.
        return matcher.replaceAll(replacement);
    }

    /**
     * Copy the string to clipboard and show a toast informing the user that it's done.
     *
     * @param context   the context to use to get the application context information from
     * @param text      the text to to copy
     */
    public static void copyToClipboardAndShowToast(@NonNull Context context, @NonNull String text) {
        ClipboardManager clipboardManager = ContextCompat.getSystemService(context, ClipboardManager.class);
        // Returns quietly, with no toast, when the service is not available.
        if (clipboardManager == null) {
            // no ClipboardManager found
            return;
        }
        ClipData clipData = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(context, AppResourceIds.Strings.copied, Toast.LENGTH_SHORT).show();
    }
}
