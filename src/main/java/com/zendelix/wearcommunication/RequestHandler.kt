/*
 * Filters incoming watch messages down to the paths in REQUEST_PATHS and wraps each match into a
 * DataPackage that holds the path, the payload and the sending node. The caller later passes that
 * package to sendResponse with an answer payload. The answer goes through the Wearable message
 * client back to the same node on the same path, so the watch can pair it with its request.
 * Logging in both directions depends on the logMessages flag fixed at construction.
 */
package com.zendelix.wearcommunication

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.requests.InitWearRequest
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.TTSConfigRequest
import com.zendelix.wearcommunication.requests.TrackSyncRequest
import com.zendelix.wearcommunication.requests.map.TileRequest

/**
 * Turns request messages from the watch into [DataPackage]s and sends the answers back to the
 * node that asked, on the request's path.
 */
class RequestHandler(context: Context, private val logMessages: Boolean) {

    /**
     * Only the application context is kept, and sendResponse gets a message client from it on each
     * call.
     */
    private val appContext = context.applicationContext

    /**
     * Returns null for messages that are not requests (model pushes such as "/send_everything").
     */
    fun handleMessage(event: MessageEvent): DataPackage? {
        if (event.path !in REQUEST_PATHS) return null
        if (logMessages) Log.d(TAG, "request ${event.path} from ${event.sourceNodeId}")
        // A message without data becomes an empty array, so a DataPackage never holds a null
        // payload.
        return DataPackage(event.path, event.data ?: ByteArray(0), event.sourceNodeId)
    }

    fun sendResponse(request: DataPackage, payload: IWearPayload?) {
        // A null payload, or one whose getByteArray returns null, is sent as an empty message, so
        // the watch still gets an answer on the request's path.
        val bytes = payload?.getByteArray() ?: ByteArray(0)
        if (logMessages) Log.d(TAG, "response ${request.uri} to ${request.sourceNodeId}: ${bytes.size} bytes")
        Wearable.getMessageClient(appContext).sendMessage(request.sourceNodeId, request.uri, bytes)
    }

    companion object {
        private const val TAG = "RequestHandler"
        const val TRACK_CONTROLLER_REQUEST = "/trackcontroller"
        const val ROUTE_SYNC_REQUEST = "/routesync"

        val REQUEST_PATHS = setOf(
            TileRequest.TILE_REQUEST,
            TrackSyncRequest.SYNC_REQUEST,
            ROUTE_SYNC_REQUEST,
            TRACK_CONTROLLER_REQUEST,
            TTSConfigRequest.TTS_CONFIG_REQUEST,
            MapDetailsWearRequest.MAP_DETAILS_REQUEST,
            InitWearRequest.INIT_REQUEST,
        )
    }
}
