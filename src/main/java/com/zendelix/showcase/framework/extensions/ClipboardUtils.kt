/*
 * Wraps strings in HTML emphasis tags and copies a string to the system clipboard as plain text,
 * optionally confirming with a short toast. The HTML helpers only join tags around the text, and
 * no state is shared between the functions.
 */
package com.zendelix.showcase.framework.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils

fun String.toStrongHtml(): String {
    return "<strong>$this</strong>"
}

fun String.toEmHtml(): String {
    return "<em>$this</em>"
}

/**
 * Nests the strong tag inside the em tag, so "a" becomes "<em><strong>a</strong></em>".
 */
fun String.toStrongEmHtml(): String {
    return toStrongHtml().toEmHtml()
}

fun String.copyToClipboard(context: Context, showToast: Boolean = true) {
    // When the clipboard service cannot be obtained, nothing is copied and no toast is shown.
    ContextCompat.getSystemService(
        context,
        ClipboardManager::class.java
    )?.let {
        it.setPrimaryClip(ClipData.newPlainText("text", this))
        if (showToast) {
            with(
                Toast.makeText(
                    context,
                    R.string.action_copied_to_clipboard,
                    Toast.LENGTH_SHORT
                )
            ) {
                setGravity(
                    Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                    0,
                    DisplayUtils.dpToPixelSize(context, 90f)
                )
                show()
            }
        }
    }
}
