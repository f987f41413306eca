package com.zendelix.wearcommunication

/**
 * A request received from a watch: its path, its payload bytes and the node to answer.
 */
class DataPackage(val uri: String, val payload: ByteArray, val sourceNodeId: String)
