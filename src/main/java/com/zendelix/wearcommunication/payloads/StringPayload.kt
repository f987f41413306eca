/*
 * Wraps text and converts it to and from UTF-8 bytes, so the two constructors round-trip the same
 * string.
 */
package com.zendelix.wearcommunication.payloads

/**
 * A UTF-8 text payload.
 */
class StringPayload(val string: String) : IWearPayload {

    constructor(bytes: ByteArray) : this(String(bytes, Charsets.UTF_8))

    override fun getByteArray(): ByteArray = string.toByteArray(Charsets.UTF_8)

    override fun toString(): String = string
}
