package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.IWearPayload

/**
 * A request sent on [path] with an optional payload; the answer comes back on the same path and
 * is read by [createResponse].
 */
abstract class WearRequest<R : IWearPayload>(val path: String, val payload: IWearPayload?) {

    abstract fun createResponse(bytes: ByteArray): R
}
