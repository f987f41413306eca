package com.zendelix.text

import com.zendelix.units.ValueFormatter

/** The number formats for Java callers. */
object ValueFormatterAccess {
    @JvmStatic
    fun integer(): ValueFormatter = ValueFormatter.integer()
}
