package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.FormatterFactory

/** The formatter factory for Java callers. */
object FormatterFactoryAccess {
    @JvmStatic
    fun fromContext(context: Context): FormatterFactory = FormatterFactory.fromContext(context)
}
