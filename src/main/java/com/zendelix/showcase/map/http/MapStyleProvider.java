/*
 * Builds map style JSON on the device for style URLs. The current offline map selection arrives
 * through a LiveData observed in the constructor. provide waits up to 10 seconds on a latch shared
 * by all waiting requests until setStyle has delivered a selection. It then loads the base style
 * through the SDK cache and has the selection turn it into the final JSON, with offline and dark
 * variants taken from the URL's query. A missing selection or a null result ends in
 * SocketTimeoutException, which the interceptor passes on unchanged as an IOException.
 */
package com.zendelix.showcase.map.http;

import android.app.Application;

import androidx.lifecycle.Observer;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.ApiCacheRequestDelegate;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.showcase.livedata.UserMapsLiveData;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.MapStyleFile;
import com.zendelix.showcase.map.offline.OfflineMapSelector;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MapStyleProvider implements Observer<OfflineMapSelector>, HttpClientInjector.ResponseProvider {
    @Override
    public void onChanged(OfflineMapSelector mapSelector) {
        setStyle(mapSelector);
    }

    private final Application context;
    private final OAX oax;
    /**
     * Guards style and styleLatch, which setStyle writes and provide reads and fills.
     */
    private final Object lock = new Object();
    /**
     * Null until the first non-null selection arrives. After that it can only be replaced, never
     * set back to null.
     */
    private OfflineMapSelector style;
    /**
     * Non-null only while requests wait for a first selection. setStyle counts it down and clears
     * it, so a later wait creates a new latch.
     */
    private CountDownLatch styleLatch;

    /**
     * Style request URLs whose background refresh has already started. Entries are never removed,
     * so each URL is refreshed at most once per instance.
     */
    private final Set<String> cachedUrls;

    public MapStyleProvider(Application context) {
        this.context = context;
        this.oax = new OAX(context);

        // observeForever has no lifecycle owner, so selections keep arriving for the life of the
        // LiveData, and a value it already holds is delivered right away. LiveData requires this
        // call on the main thread.
        UserMapsLiveData.Companion.getInstance(context).observeForever(this);
        cachedUrls = new HashSet<>();
    }

    public void setStyle(OfflineMapSelector style) {
        // A null selection is ignored, so a selection received earlier stays in use.
        if (style == null) {
            return;
        }

        synchronized (lock) {
            this.style = style;
            if (this.styleLatch != null) {
                this.styleLatch.countDown();
                this.styleLatch = null;
            }
        }
    }

    @Override
    public Response provide(Request request, Interceptor.Chain chain) throws Throwable {
        String url = request.url().toString();

        DebugLog.logDebug(MapStyleProvider.class.getName(), "Creating/loading style for url " + url);
        CountDownLatch waitForStyle = null;

        synchronized (lock) {
            if (style == null) {
                // All waiting requests share one latch, so setStyle releases every one of them.
                if (styleLatch == null) {
                    styleLatch = new CountDownLatch(1);
                }
                waitForStyle = styleLatch;
            }
        }

        if (waitForStyle != null) {
            try {
                // Waits at most 10000 ms; an interrupt ends the wait early and fails the request.
                waitForStyle.await(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        // After a timed-out wait the style is still null and the request fails. After setStyle
        // released the latch it holds the selection.
        if (style == null) {
            throw new SocketTimeoutException();    // Do not wait any longer
        } else {
            // Null means the URL names no known base map, and the request fails at the end of this
            // method.
            BaseMapSelection mapSelection = BaseMapSelection.fromUrl(context, style, request.url().toString());

            if (mapSelection != null) {
                MapStyleFile sfile = mapSelection.getStyleFile();
                Request styleRequest = sfile.createRequest(context);
                // The cache key is "style-" plus the style file key plus ".json"; for example, key
                // summer gives style-summer.json.
                styleRequest = ApiCacheRequestDelegate.injectApiCacheKey(styleRequest, String.format(Locale.ENGLISH, "style-%s", sfile.getKey().concat(".json")));

                // Always use the cached value if available
                ObjectNode baseStyle = (ObjectNode) oax.util().validatedJson(styleRequest,
                        CachingOptions.builder()
                                .policy(CachingOptions.Policy.USE_CACHED_VALUE)
                                .build())
                        .sync();

                // Nothing was cached, so this request blocks until the network load completes.
                if (baseStyle == null) {
                    // Wait for a fresh/valid response
                    baseStyle = (ObjectNode) oax.util().validatedJson(styleRequest,
                            CachingOptions.builder()
                                    .policy(CachingOptions.Policy.UPDATE)
                                    .build())
                            .sync();
                } else {
                    // We have a cached value, update it in the background
                    String styleRequestUrl = styleRequest.url().toString();

                    // cachedUrls is locked, so only one request starts the background update.
                    synchronized (cachedUrls) {
                    if (!cachedUrls.contains(styleRequestUrl)) {
                        // Send the update request only once per url, without waiting for it to finish
                        oax.util().validatedJson(styleRequest,
                                CachingOptions.builder()
                                        .maxStale(604800)    // one week in seconds
                                        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                                        .build())
                                .async(null);

                        cachedUrls.add(styleRequestUrl);
                    }
                    }
                }

                // Each variant is on only when its parameter is the word true in any letter case;
                // a missing parameter counts as false.
                boolean offlineStyle = "true".equalsIgnoreCase(request.url().queryParameter("offlineStyle"));
                boolean darkStyle = "true".equalsIgnoreCase(request.url().queryParameter("darkStyle"));

                byte[] responseBytes = mapSelection.toStyleJson(context, baseStyle, offlineStyle, darkStyle);
                if (responseBytes != null) {
                    return new Response.Builder()
                            .protocol(Protocol.HTTP_1_1)
                            .request(request)
                            .code(200)
                            .message("OK")
                            .body(ResponseBody.create(MediaType.get("application/json"), responseBytes))
                            .build();
                }
            }

            // Reached when the selection or the generated JSON is null, so the SDK sees a failed
            // request rather than an empty style.
            throw new SocketTimeoutException();    // Do not wait any longer
        }
    }

}
