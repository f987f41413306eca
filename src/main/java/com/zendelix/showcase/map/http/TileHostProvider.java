/*
 * Rewrites tile requests to one of four numbered HTTPS backend hosts and passes them to the shared
 * TileRequestHandler with a token required. For URLs that MapTile can parse, the tile coordinates
 * choose the host number. Offline maps covering the tile get a hit counted and switch the request
 * to the offline host family, and map royalties are added unless the signed-in user is excluded
 * from them. URLs that cannot be parsed go to a random online host without use or royalty
 * parameters. buildRequest creates a credentialed request outside the interceptor path.
 */
package com.zendelix.showcase.map.http;

import android.app.Application;
import android.content.Context;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.livedata.OfflineMapsLiveData;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.framework.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TileHostProvider implements HttpClientInjector.ResponseProvider {

    /**
     * Shared by all instances; spreads requests without tile coordinates, and buildRequest calls,
     * across the four hosts.
     */
    private static final Random random = new Random();

    private final TileRequestHandler handler;

    TileHostProvider(TileRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public Response provide(Request incomingRequest, Interceptor.Chain chain) throws Throwable {
        HttpUrl url = incomingRequest.url();
        MapTile tile = MapTile.from(url.toString());

        Request backendRequest;

        if (tile != null) {

            // Offline maps whose area contains the tile. A non-empty list marks the request as
            // offline.
            List<OoiSnippet> offlineSnippets = OfflineMapsLiveData.getOfflineSnippets(handler.getContext(), url.toString(), tile.getBoundingBox());
            boolean offline = !offlineSnippets.isEmpty();
            if (offline) {
                OfflineMapsRepository offlineMaps = RepositoryManager.instance(handler.getContext()).getOfflineMaps();
                for (OoiSnippet offlineMap : offlineSnippets) {
                    // Each covering offline map gets one hit per tile request.
                    offlineMaps.addHitForMap(offlineMap.getId());
                }
            }

            boolean excludedFromRoyalties = false;
            // Reads the current profile value once, without observing it. While no profile is
            // loaded, royalties stay on.
            UserProfileLiveData userProfileLiveData = UserProfileLiveData.Companion.getInstance((Application) handler.getContext().getApplicationContext());
            if (userProfileLiveData != null) {
                User user = userProfileLiveData.getValue();
                if (user != null &&
                        user.getAccountSettings() != null &&
                        user.getAccountSettings().excludedFromRoyalties()) {
                    excludedFromRoyalties = true;
                }
            }
            List<MapRoyalty> royalties = excludedFromRoyalties ? Collections.emptyList() : OfflineMapsLiveData.getMapRoyalties(handler.getContext(), url.toString());

            DebugLog.logDebug(TileHostProvider.class.getName(), "found tile-url " + url);
            // The sum of x and y modulo 4 sends a given tile to the same host every time; for
            // example, x=5 and y=7 give 12 % 4 = 0.
            backendRequest = rewriteTileRequest(incomingRequest, (tile.getX() + tile.getY()) % 4, offline, royalties);
        } else {
            // No tile coordinates, pick a random host
            backendRequest = rewriteTileRequest(incomingRequest, random.nextInt(4), null, null);

            DebugLog.logError(TileHostProvider.class.getName(), "found no tile-url " + url);
        }

        return handler.handle(backendRequest, chain, true);
    }


    /**
     * Callers pass a host number from 0 to 3. A null offline flag means the tile was not
     * recognised: the online host family is used and no use parameter is added.
     */
    private static Request rewriteTileRequest(Request incomingRequest, int whichHost, Boolean offline, List<MapRoyalty> royalties) throws Throwable {
        HttpUrl url = incomingRequest.url();
        HttpUrl.Builder urlBuilder = url
                .newBuilder()
                .scheme("https")
                .host(hostFor(whichHost, offline != null && offline))
                .port(443);

        if (offline != null) {
            urlBuilder = urlBuilder.addQueryParameter("use", offline ? "offline" : "online");
        }

        if (royalties != null && !royalties.isEmpty()) {
            ArrayList<MapRoyalty> sortedRoyalties = new ArrayList<>(royalties);
            // Sorting before joining gives the same parameter value for the same set of royalties
            // in any order, so equal tiles produce equal URLs.
            Collections.sort(sortedRoyalties);
            urlBuilder.addQueryParameter("mapRoyalties", UriBuilder.joinTokens(",", sortedRoyalties, TileHostProvider::royaltyToken));
        }

        Request backendRequest = incomingRequest.newBuilder()
                .url(urlBuilder.build())
                .build();

        return backendRequest;
    }

    private static String royaltyToken(MapRoyalty rawToken) {
        // Each royalty contributes its raw value to the comma-joined list.
        return rawToken.mRawValue;
    }


    /**
     * Returns null when the URL cannot be parsed. Unlike rewriteTileRequest, it starts a fresh
     * request, so no caller headers carry over. It always targets an online host and passes no
     * token, which makes withCredentials remove any token parameter.
     */
    public static Request buildRequest(Context context, String url) throws Throwable {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }

        String projectId = context.getString(R.string.app__project_id);
        String apiKey = context.getString(R.string.app__api_key);
        String userAgent = OAX.userAgent(context);


        HttpUrl.Builder urlBuilder = httpUrl
                .newBuilder()
                .scheme("https")
                .host(hostFor(random.nextInt(4), false))
                .port(443);


        String token = null;
        Request backendRequest = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        return TileRequestHandler.withCredentials(backendRequest, projectId, apiKey, userAgent, token);
    }

    /**
     * Locale.US keeps the digit ASCII; for example, 2 gives f2.trailmaps.example when offline and
     * w2.trailmaps.example when online.
     */
    private static String hostFor(int withNumber, boolean offline) {
        return offline
                ? String.format(Locale.US, "f%d.trailmaps.example", withNumber)
                : String.format(Locale.US, "w%d.trailmaps.example", withNumber);
    }

}
