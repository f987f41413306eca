/*
 * Pushes a data provider's payload to wear nodes as a message on the "/model_sync" path, either to
 * one named node or to each node that is connected when the query runs.
 */
package com.zendelix.showcase.wear.sync

import android.content.Context
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.zendelix.showcase.wear.ModelSender
import com.zendelix.showcase.wear.handlers.WearDataProvider

class WearModelSender(private val context: Context) : ModelSender() {
    override fun sendModel(model: WearDataProvider) {
        sendModelTo(model, null)
    }

    fun sendModelTo(model: WearDataProvider, nodeId: String?) {
        // No message is sent when the provider yields no payload.
        val dataItemByteArray = model.getPayload(context) ?: return
        val client = Wearable.getMessageClient(context)
        if (nodeId != null) {
            client.sendMessage(nodeId, "/model_sync", dataItemByteArray)
        } else {
            // With no target node, the connected nodes are queried first, and messages go out only
            // after that query succeeds.
            Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
                sendToNodes(client, dataItemByteArray, nodes)
            }
        }
    }

    private fun sendToNodes(
        client: MessageClient,
        dataItemByteArray: ByteArray,
        nodes: List<Node>,
    ) {
        for (node in nodes) {
            client.sendMessage(node.id, "/model_sync", dataItemByteArray)
        }
    }
}
