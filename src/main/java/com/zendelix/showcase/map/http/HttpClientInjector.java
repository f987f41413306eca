/*
 * Sends every HTTP request made by the Mapbox SDK through one OkHttp interceptor, which hands the
 * request to the first registered provider whose regular expression matches the full URL. setUp
 * installs the client first and then registers the providers in order. Because the map keeps
 * insertion order, earlier patterns take precedence, and the catch-all pattern registered last
 * takes whatever is left. A provider either answers locally or rewrites the request and continues
 * the chain. The interceptor then logs the outcome, with key and token query parameters removed
 * from the logged URL.
 */
package com.zendelix.showcase.map.http;

import android.app.Application;

import com.zendelix.showcase.framework.DebugLog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Injects a custom HttpClient into the Mapbox SDK
 */
public class HttpClientInjector {
    /**
     * Contract for a handler: it may build a response itself or call chain.proceed with a changed
     * request. Any Throwable it throws is rethrown or wrapped as an IOException by the
     * interceptor.
     */
    interface ResponseProvider {

        Response provide(Request request, Interceptor.Chain chain) throws Throwable;
    }

    private final Application application;

    /**
     * Keys are regular expressions that must match the whole URL. Insertion order decides
     * precedence, and registering the same pattern twice replaces the provider but keeps its first
     * position.
     */
    private final Map<String, ResponseProvider> providers;

    public HttpClientInjector(Application application) {
        this.application = application;
        providers = new LinkedHashMap<>();
    }

    public void setUp() {
        injectClient(createClient());

        // One handler is shared by both host providers and the token provider, so membership state
        // and the cached session token exist once.
        TileRequestHandler requests = new TileRequestHandler(application);

        // Requests for the font stack named in this pattern get an empty 200 body at once and
        // never reach the network.
        addProvider("^.*(Open%20Sans%20Regular%2cArial%20Unicode%20MS%20Regular).*$", (request, chain) -> emptyResponse(request, chain));

        addProvider("^(https://local.trailmaps.example).*$", new MapStyleProvider(application));
        addProvider("^(https?://tileserver).*$", new TileHostProvider(requests));
        addProvider("^(https?://[a-zA-Z{}0-9]+.(trailstatic\\.example|trailmaps\\.example)).*$", new TileHostProvider(requests));
        // A URL reaches this pattern only if the patterns above missed it; for example, a
        // z/x/y/t.pbf URL on the tileserver host is already taken by the TileHostProvider above.
        addProvider(TokenTileProvider.TILE_PATTERN, new TokenTileProvider(requests));
        // Registered last as a catch-all, so every remaining request is forwarded with only an
        // Origin header added.
        addProvider(".*$", new OriginHeaderProvider());


    }

    /**
     * The chain argument is not used. The response carries the original request and an empty
     * octet-stream body.
     */
    private static Response emptyResponse(Request request, Interceptor.Chain chain) {
        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .message("OK")
                .code(200)
                .body(ResponseBody.create(MediaType.get("application/octet-stream"), ""))
                .build();
    }

    private OkHttpClient createClient() {
        Dispatcher dispatcher = new Dispatcher();
        // Limits this client to 20 concurrent calls across all hosts.
        dispatcher.setMaxRequests(20);

        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .addInterceptor(chain -> {
                    Request incomingRequest = chain.request();
                    String url = incomingRequest.url().toString();
                    DebugLog.logDebug("HttpClient injection", "incoming request: " + url);

                    // The first provider whose pattern matches the url handles the request
                    ResponseProvider responseProvider = null;
                    for (Map.Entry<String, ResponseProvider> entry : providers.entrySet()) {
                        // String.matches succeeds only when the whole URL matches, which is why
                        // the patterns start with ^ and end with .*$.
                        if (url.matches(entry.getKey())) {
                            responseProvider = entry.getValue();
                            break;
                        }
                    }

                    Response response;
                    if (responseProvider != null) {
                        DebugLog.logDebug("HttpClient injection", "Request: " + url + " passing request to response provider");
                        // Interceptors may only throw IOExceptions, so other checked throwables get wrapped
                        try {
                            response = responseProvider.provide(incomingRequest, chain);
                        } catch (IOException | RuntimeException | Error e) {
                            throw e;
                        } catch (Throwable t) {
                            throw new IOException(t);
                        }
                    } else {
                        // Taken only when no pattern matched, for example for a request that
                        // arrives before setUp has registered the catch-all.
                        response = chain.proceed(incomingRequest);
                    }

                    // A provider may have rewritten the request, so the request attached to the
                    // response is logged when present. Otherwise the incoming URL and headers are
                    // logged.
                    if (response.request() != null && response.request().url() != null) {
                        DebugLog.logDebug("HttpClient injection",
                                "Request: " + response.request().url().newBuilder().removeAllQueryParameters("key").removeAllQueryParameters("token").build().toString() +
                                        ", headers: " + response.request().headers().toString() +
                                        ", Response: code=" + response.code());
                    } else {
                        DebugLog.logDebug("HttpClient injection",
                                "Request: " + url +
                                        ", headers: " + incomingRequest.headers().toString() +
                                        ", Response: code=" + response.code());
                    }

                    return response;
                })
                .build();
    }

    private void injectClient(OkHttpClient client) {
        // Hands the client to the Mapbox SDK's HTTP layer; SDK requests made after this call pass
        // through the interceptor above.
        com.mapbox.mapboxsdk.module.http.HttpRequestUtil.setOkHttpClient(client);
        DebugLog.logDebug("HttpClient injection", "Injected");
    }

    private void addProvider(String matchForRequest, ResponseProvider provider) {
        providers.put(matchForRequest, provider);
    }

}
