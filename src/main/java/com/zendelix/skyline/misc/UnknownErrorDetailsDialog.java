/*
 * Shows a dialog on the UI thread with the error's message and does nothing when the activity is
 * missing or finishing.
 */
package com.zendelix.skyline.misc;

import android.app.Activity;
import android.app.AlertDialog;

import com.zendelix.skyline.R;

/**
 * Shows an error that stopped the skyline data from loading, with its message.
 */
public class UnknownErrorDetailsDialog {

    public static void show(final Activity activity, final Throwable error) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Falls back to String.valueOf when there is no message, which gives "null" for a null
        // error.
        final String details = error == null || error.getMessage() == null
                ? String.valueOf(error) : error.getMessage();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity can finish before the runnable runs.
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.skyline_error_unknown_title)
                        .setMessage(activity.getString(R.string.skyline_error_unknown_message, details))
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
        });
    }
}
