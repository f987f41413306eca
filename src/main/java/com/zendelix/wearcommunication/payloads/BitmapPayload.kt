/*
 * Holds an image as PNG-encoded bytes. The Bitmap constructor compresses once, getByteArray
 * returns those bytes unchanged, and bitmap decodes a new Bitmap from them on every read.
 */
package com.zendelix.wearcommunication.payloads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * An image payload, sent as PNG bytes.
 */
class BitmapPayload(private val bytes: ByteArray) : IWearPayload {

    constructor(bitmap: Bitmap) : this(ByteArrayOutputStream().also {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())

    val bitmap: Bitmap?
        get() = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    override fun getByteArray(): ByteArray = bytes
}
