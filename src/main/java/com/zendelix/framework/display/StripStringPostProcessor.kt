package com.zendelix.framework.display

object StripStringPostProcessor {

    /** Drops surrounding whitespace and line breaks and folds inner runs of whitespace. */
    @JvmStatic
    fun sanitize(text: String?): String = text.orEmpty().trim().replace(Regex("\\s+"), " ")
}
