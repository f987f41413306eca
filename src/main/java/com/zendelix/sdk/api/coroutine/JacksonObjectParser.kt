/*
 * Reads a JSON stream into a T with Jackson, using the shared validating mapper unless validate is
 * false.
 */
package com.zendelix.sdk.api.coroutine

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException
import java.io.InputStream

class JacksonObjectParser<T> @JvmOverloads constructor(
    private val type: TypeReference<T>,
    private val validate: Boolean = true
) : ObjectParser<T?> {

    /**
     * A null stream yields null. The stream is closed only after a successful read; if readValue
     * throws, the exception propagates and closing is left to the caller, as
     * RequestOperation.execute does.
     */
    override fun parse(stream: InputStream?): T? {
        if (stream == null) {
            return null
        }
        val mapper = if (validate) {
            ObjectMappers.getSharedValidatingMapper()
        } else {
            ObjectMappers.getSharedMapper()
        }
        val value = mapper.readerFor(type)
            .readValue<T>(stream)
        closeStream(stream)
        return value
    }

    private fun closeStream(stream: InputStream?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
