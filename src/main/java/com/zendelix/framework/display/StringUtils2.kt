package com.zendelix.framework.display

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Turns HTML snippets of the API into styled text.
 */
object StringUtils2 {

    @JvmStatic
    fun fromHtml(html: String?): Spanned = HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun format(html: String?): CharSequence = fromHtml(html)
}
