package com.zendelix.framework.display

object HtmlUtils {

    /** The plain text of an HTML snippet, without surrounding whitespace. */
    @JvmStatic
    fun htmlToText(html: String?): String = StringUtils2.fromHtml(html).toString().trim()
}
