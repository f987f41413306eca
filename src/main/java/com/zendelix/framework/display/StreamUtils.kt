/*
 * Copies one stream into another and closes resources without throwing.
 */
package com.zendelix.framework.display

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

    /**
     * Returns the number of bytes copied; neither stream is closed, and read or write failures
     * propagate.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)

    /** Closes quietly; a failing close is ignored. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
