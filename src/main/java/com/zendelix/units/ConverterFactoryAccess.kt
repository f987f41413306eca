package com.zendelix.units

import com.zendelix.converter.ConverterFactory
import com.zendelix.converter.DataSizeConverter

/** The unit converters for Java callers. */
object ConverterFactoryAccess {
    @JvmStatic
    fun getDataSizeConverter(): DataSizeConverter = ConverterFactory.dataSizeConverter
}
