package com.zendelix.sdk.api.coroutine

import java.io.InputStream

/**
 * Turns the body stream of a response into an object; gets null when the response has no body.
 */
interface ObjectParser<out T> {

    fun parse(stream: InputStream?): T
}
