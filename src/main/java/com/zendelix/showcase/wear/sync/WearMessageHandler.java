/*
 * Answers requests coming from a paired watch. The handler registers with the wearable data and
 * capability clients, and once a connected watch is seen or the first message arrives it sets up
 * three data providers, all wired to one shared sender and indexed by name. Each incoming message
 * is first offered to a request handler; a package it decodes is routed by its URI to the tile,
 * track, route, settings, map detail or handshake logic. Otherwise the raw path asks for every
 * model or for one named model to be sent to the node that sent the message.
 */
package com.zendelix.showcase.wear.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zendelix.showcase.map.http.TileRequestHandler;
import com.zendelix.showcase.wear.handlers.NavigationModel;
import com.zendelix.showcase.wear.handlers.PhoneSettingsHandler;
import com.zendelix.showcase.wear.handlers.TrackRecorderHandler;
import com.zendelix.showcase.wear.handlers.WearDataProvider;
import com.zendelix.wearcommunication.DataPackage;
import com.zendelix.wearcommunication.RequestHandler;

import java.util.HashMap;
import java.util.List;

public class WearMessageHandler implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener {

    /**
     * The application context is kept so that this long-lived singleton holds no activity or
     * service.
     */
    private final Context appContext;

    private TrackRecorderHandler trackSyncProvider;
    private NavigationModel routeSyncProvider;
    private PhoneSettingsHandler ttsProvider;
    private RequestHandler requestHandler;
    private TileRequestHandler tileService;
    /**
     * Created in initProviders and shared by every provider, so it is null until the providers are
     * set up.
     */
    WearModelSender sender;
    private static WearMessageHandler instance = null;

    public WearMessageHandler(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        Wearable.getDataClient(ctx).addListener(this);
        // The capability name given here must match the one the watch advertises, or capability
        // changes will not arrive.
        Wearable.getCapabilityClient(ctx).addListener(this, "zendelix_watch");
        Wearable.getCapabilityClient(ctx).getCapability("zendelix_watch", CapabilityClient.FILTER_ALL).addOnSuccessListener(WearMessageHandler::onInitialCapability);
        // When at least one watch is already connected, the providers are set up at start instead
        // of waiting for the first message.
        Wearable.getNodeClient(ctx).getConnectedNodes().addOnSuccessListener(this::onConnectedNodes);
    }

    private void onConnectedNodes(List<Node> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            initProviders();
        }
    }

    boolean started = false;

    /**
     * The first caller's application context is used to build the single instance; the context
     * passed by later callers is ignored.
     */
    public static WearMessageHandler getInstance(Context ctx) {
        if (instance == null) {
            instance = new WearMessageHandler(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Maps each provider's own name to the provider, so a "/send_model_" request names a provider
     * by that same value.
     */
    private HashMap<String, WearDataProvider> providers = new HashMap<>();

    private void initProviders() {
        // The flag makes set-up run only once, whether it is reached from the connected-node
        // callback or from any later message.
        if (started) return;
        started = true;
        sender = new WearModelSender(appContext);

        trackSyncProvider = new TrackRecorderHandler();
        trackSyncProvider.addListener(sender);
        providers.put(trackSyncProvider.getName(), trackSyncProvider);

        ttsProvider = new PhoneSettingsHandler();
        ttsProvider.addListener(sender);
        providers.put(ttsProvider.getName(), ttsProvider);

        routeSyncProvider = new NavigationModel();
        routeSyncProvider.addListener(sender);
        providers.put(routeSyncProvider.getName(), routeSyncProvider);

    }

    public boolean isStarted() {
        return started;
    }

    private static void onInitialCapability(CapabilityInfo info) {
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo info) {
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {
    }

    private void sendAll(String nodeID) {
        // Sends the providers in the map's own order, which is not the order they were registered.
        for(WearDataProvider provider : providers.values()) {
            sender.sendModelTo(provider, nodeID);
        }
    }

    private void sendTo(String name, String nodeID) {
        WearDataProvider provider = providers.get(name);
        // An unknown model name is ignored.
        if(provider != null) {
            sender.sendModelTo(provider, nodeID);
        }
    }

    //MessageEvent received by WearListenerService
    public void handleMessage(MessageEvent mre) {

        // Called on every message so the providers and sender exist before any branch below uses
        // them; after the first call it returns at once.
        initProviders();

        String path = mre.getPath();
        // The request handler gets the first chance at every message; a non-null package means it
        // was a request, and its URI picks the action.
        DataPackage pack = getRequestHandler().handleMessage(mre);
        if(pack != null) {
            // The URI checks are independent ifs, but a package matches at most one of these
            // distinct URIs.
            if(pack.getUri().equals("/tile_request")) {//request tile from phone
                getTileService().handleRequest(pack, appContext);
            }
            if(pack.getUri().equals("/tracksync")) {//request track content from phone
                trackSyncProvider.handleSyncRequest(pack, requestHandler);
            }
            if(pack.getUri().equals("/routesync")) {//request route content from phone
                routeSyncProvider.sendRoute(pack, requestHandler);
            }
            if(pack.getUri().equals("/trackcontroller")) {//track recording command
                trackSyncProvider.handleCommand(pack, appContext, requestHandler);
            }
            if(pack.getUri().equals("/tts_config_request")) {//request tts configuration
                ttsProvider.handleRequest(pack, appContext, requestHandler);
            }
            if(pack.getUri().equals("/map_details_request")) {//Request details
                // Map detail requests are answered on the main thread by posting to its looper,
                // not on the thread that received the message.
                new Handler(Looper.getMainLooper()).post(() -> sendPackage(pack));
            }
            if(pack.getUri().equals("/init_request")) {//initial handshake with the watch
                WearInitResponder.sendInitResponse(pack, requestHandler, appContext);
            }
            // A decoded package is never also handled by the path checks below.
            return;
        }

        if(path.equals("/send_everything")) {
            sendAll(mre.getSourceNodeId());
        }
        else if(path.startsWith("/send_model_" )) {
            // The rest of the path after the prefix is the provider name; for example
            // "/send_model_abc" sends the provider named "abc".
            sendTo(path.substring("/send_model_".length()), mre.getSourceNodeId());
        }
    }

    private void sendPackage(DataPackage request) {
        TileRequestHandler.sendTile(request, requestHandler, appContext);
    }


    /**
     * Created on first use; requests that reach the providers through the field use the same
     * instance, since handleMessage creates it first.
     */
    public RequestHandler getRequestHandler() {
        if(requestHandler == null) {
            requestHandler = new RequestHandler(appContext, false);
        }
        return requestHandler;
    }



    /**
     * Created on first use and bound to the shared request handler, creating that handler too if
     * needed.
     */
    public TileRequestHandler getTileService() {
        if(tileService == null) {
            tileService = new TileRequestHandler(getRequestHandler());
        }
        return tileService;
    }
}
