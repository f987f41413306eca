/*
 * Serves map tiles on two paths. For the phone's own map, the instance built from the Application
 * adds project id, API key, user agent and, for pro members, a session token from automatic login
 * to each backend request. It answers tiles that a tileList marks as unavailable on the device and
 * turns empty network bodies into explicit 200 responses. For a paired watch, the instance built
 * from a RequestHandler renders tiles with a map snapshot from the stored style URL and sends them
 * back. Each constructor leaves the other path's fields null, so handle and getContext need the
 * Application instance and handleRequest needs the RequestHandler one.
 */
package com.zendelix.showcase.map.http;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.map.offline.TileListRegistry;
import com.zendelix.showcase.wear.MapSnapshotRenderer;
import com.zendelix.wearcommunication.DataPackage;
import com.zendelix.wearcommunication.RequestHandler;
import com.zendelix.wearcommunication.payloads.BitmapPayload;
import com.zendelix.wearcommunication.payloads.MapDetails;
import com.zendelix.wearcommunication.requests.map.TileRequest;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kotlin.Unit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TileRequestHandler {
    private static final String WEAR_PREFERENCES = "wear_map";
    private static final String KEY_STYLE_URL = "style_url";
    /**
     * Width and height in pixels of tiles rendered for the watch.
     */
    private static final int TILE_SIZE = 256;

    private final RequestHandler requestHandler;
    private final OAX oax;
    private final String projectId;
    private final String apiKey;
    private final String userAgent;
    /**
     * Guards proUser and sessionToken, which membership updates write while handle reads and fills
     * them.
     */
    private final Object lock = new Object();
    private boolean proUser;
    /**
     * Token from the last successful automatic login, cleared on every profile update.
     */
    private String sessionToken;

    /**
     * Answers the watch's tile requests through the given handler.
     */
    public TileRequestHandler(RequestHandler requestHandler) {
        // Leaves oax and the credentials null, so this instance cannot serve handle.
        this.requestHandler = requestHandler;
        this.oax = null;
        this.projectId = null;
        this.apiKey = null;
        this.userAgent = null;
    }

    TileRequestHandler(Application application) {
        this.requestHandler = null;
        this.projectId = application.getString(R.string.app__project_id);
        this.apiKey = application.getString(R.string.app__api_key);
        this.userAgent = OAX.userAgent(application);
        this.oax = new OAX(application);

        // Observed without a lifecycle owner, so profile changes reach this instance for its whole
        // life. LiveData requires this call on the main thread.
        UserProfileLiveData.Companion.getInstance(application).observeForever(this::updateMembership);
    }

    private void updateMembership(User user) {
        synchronized (lock) {
            proUser = (user != null
                    && user.getMembership() != null
                    && user.getMembership().isProUser());
            // Any profile update drops the cached token, so the next request that needs one logs
            // in again.
            sessionToken = null;
        }
    }

    Context getContext() {
        return oax.getContext();
    }

    Response handle(Request incomingRequest, Interceptor.Chain chain, boolean needsToken) throws IOException {
        boolean isProUser;
        String savedSessionToken;

        synchronized (lock) {
            isProUser = proUser;
            savedSessionToken = sessionToken;
        }

        String token = null;

        if (isProUser && needsToken) {
            if (savedSessionToken == null) {
                // Runs outside the lock, so membership updates and other requests are not held
                // while the login blocks this thread.
                LoginResult loginResult = oax.communityX().user().autoLogin().sync();
                if (loginResult != null && loginResult.isSuccess() && loginResult.getSession() != null) {
                    savedSessionToken = loginResult.getSession().getToken();
                }
                if (savedSessionToken != null) {
                    synchronized (lock) {
                        // The token is stored only if the user is still pro after the login. A
                        // failed login stores nothing, so the next request tries again.
                        if (proUser) {
                            sessionToken = savedSessionToken;
                        }
                    }
                }
            }

            // Users who are not pro, and requests that need no token, get null, which makes
            // withCredentials remove any token parameter.
            token = savedSessionToken;
        }

        HttpUrl url = incomingRequest.url();
        MapTile tile = MapTile.from(url.toString());

        if (tile != null) {
            String tileList = url.queryParameter("tileList");
            DebugLog.logDebug(TileRequestHandler.class.getName(), "found tileList parameter " + tileList);

            // Without a tileList parameter the tile always goes to the backend.
            if (tileList != null) {
                TileListRegistry.TileAvailability tileInList = TileListRegistry.availabilityFor(oax, tile, tileList);
                // NO returns a 404 and EMPTY returns a transparent placeholder. Any other
                // availability falls through to the backend request.
                if (tileInList == TileListRegistry.TileAvailability.NO) {
                    DebugLog.logDebug(TileRequestHandler.class.getName(), "tile not available and out of bounds, returning 404 " + incomingRequest.url().toString());
                    return notFoundResponse(incomingRequest);
                }
                if (tileInList == TileListRegistry.TileAvailability.EMPTY) {
                    DebugLog.logDebug(TileRequestHandler.class.getName(), "tile not available but in bounds, returning empty bitmap " + incomingRequest.url().toString());
                    return placeholderResponse(oax.getContext(), incomingRequest);
                }
            }

            Request backendRequest = withCredentials(incomingRequest, projectId, apiKey, userAgent, token);

            DebugLog.logDebug(TileRequestHandler.class.getName(), "found tile-url " + incomingRequest.url().toString());

            Response backendResponse = chain.proceed(backendRequest);

            Response nwResponse = backendResponse.networkResponse();
            // An empty network body becomes a 200 with an empty body of the reported type,
            // defaulting to protobuf. The backend response is closed first to release its
            // connection. Responses served from cache have no network response and pass through
            // unchanged.
            if (nwResponse != null && "0".equals(nwResponse.header("content-length"))) {
                String mimeType = nwResponse.header("content-type");
                if (mimeType == null)
                    mimeType = "application/x-protobuf";

                backendResponse.close();

                return new Response.Builder()
                        .protocol(Protocol.HTTP_1_1)
                        .request(incomingRequest)
                        .message("OK")
                        .body(ResponseBody.create(MediaType.parse(mimeType), new byte[0]))
                        .code(200)
                        .build();
            }

            return backendResponse;
        }

        // URLs that are not tiles still get credentials and the token before going to the network.
        Request backendRequest = withCredentials(incomingRequest, projectId, apiKey, userAgent, token);

        DebugLog.logError(TileRequestHandler.class.getName(), "found no tile-url " + incomingRequest.url().toString());

        return chain.proceed(backendRequest);
    }

    /**
     * proj and key are appended. The token is set or removed, so the URL ends with at most one
     * token and none when the token is null. The final URL is also stored as the request's tag.
     */
    static Request withCredentials(Request incomingRequest, String projectId, String apiKey, String userAgent, String token) {
        HttpUrl.Builder urlBuilder = incomingRequest.url()
                .newBuilder()
                .addQueryParameter("proj", projectId)
                .addQueryParameter("key", apiKey);

        if (token != null) {
            urlBuilder.setQueryParameter("token", token);
        } else {
            urlBuilder.removeAllQueryParameters("token");
        }

        HttpUrl url = urlBuilder
                .build();
        return incomingRequest.newBuilder()
                .addHeader("User-Agent", userAgent)
                .url(url)
                .tag(url)
                .build();
    }

    /**
     * Built on the first placeholder request and reused for every later one.
     */
    private byte[] placeholderPng;

    /**
     * A 256 by 256 ALPHA_8 bitmap from the pool is compressed to PNG, then recycled, since only
     * the bytes are kept.
     */
    private Response placeholderResponse(Context context, Request incomingRequest) {
        if (placeholderPng == null) {
            Bitmap placeholderBitmap = OAGlide.get(context)
                    .getBitmapPool()
                    .get(256, 256, Bitmap.Config.ALPHA_8);

            ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
            placeholderBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);

            placeholderPng = pngBytes.toByteArray();
            placeholderBitmap.recycle();
        }

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(incomingRequest)
                .message("OK")
                .body(ResponseBody.create(MediaType.parse("image/png"), placeholderPng))
                .code(200)
                .build();
    }

    private Response notFoundResponse(Request incomingRequest) {
        // A 404 with an empty image/png body marks the tile as missing.
        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(incomingRequest)
                .message("Not found")
                .body(ResponseBody.create(MediaType.parse("image/png"), new byte[0]))
                .code(404)
                .build();
    }

    /**
     * Renders the tile the watch asked for (x, y, zoom in the watch's map style, else the style
     * the phone showed last) and sends it back as PNG; an empty answer when it can't be drawn.
     */
    public void handleRequest(DataPackage request, Context context) {
        TileRequest.TileDetails tile = TileRequest.TileDetails.Companion.fromBytes(request.getPayload());
        String styleUrl = tile.getMapStyle() != null ? tile.getMapStyle() : styleUrl(context);
        // A missing style URL or coordinate answers at once with a null payload, without
        // rendering.
        if (styleUrl == null || tile.getX() == null || tile.getY() == null || tile.getStep() == null) {
            requestHandler.sendResponse(request, null);
            return;
        }
        // The step value is used as the zoom level for the tile bounds.
        MapSnapshotRenderer.render(styleUrl, tileBounds(tile.getX(), tile.getY(), tile.getStep()), TILE_SIZE, TILE_SIZE,
                context.getApplicationContext(),
                snapshot -> {
                    requestHandler.sendResponse(request, new BitmapPayload(snapshot.getBitmap()));
                    return Unit.INSTANCE;
                },
                error -> {
                    DebugLog.logError(TileRequestHandler.class.getName(), "wear tile failed: " + error);
                    requestHandler.sendResponse(request, null);
                    return Unit.INSTANCE;
                });
    }

    /**
     * Answers the watch's map details request with the map style the phone showed last.
     */
    public static void sendTile(DataPackage request, RequestHandler requestHandler, Context context) {
        // Answers with a null payload when no style URL has been stored yet.
        String styleUrl = styleUrl(context);
        requestHandler.sendResponse(request, styleUrl != null ? new MapDetails(styleUrl) : null);
    }

    /**
     * Keeps the style url of the shown map for the watch's map details and tile requests.
     */
    public static void sendStyleUrl(Context context, String styleUrl) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences(context).edit().putString(KEY_STYLE_URL, styleUrl).apply();
    }

    static String styleUrl(Context context) {
        return preferences(context).getString(KEY_STYLE_URL, null);
    }

    private static SharedPreferences preferences(Context context) {
        // Uses the application context, so every caller reads the same private preferences file.
        return context.getApplicationContext().getSharedPreferences(WEAR_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Bounds of a web mercator tile (x, y at zoom z).
     */
    static LatLngBounds tileBounds(int x, int y, int z) {
        // n is the number of tiles per axis at zoom z. For example, x=0, y=0, z=1 gives n=2, west
        // -180, east 0, north about 85.05 and south 0.
        double n = Math.pow(2, z);
        double west = x / n * 360.0 - 180.0;
        double east = (x + 1) / n * 360.0 - 180.0;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        return new LatLngBounds.Builder()
                .include(new LatLng(north, west))
                .include(new LatLng(south, east))
                .build();
    }
}
