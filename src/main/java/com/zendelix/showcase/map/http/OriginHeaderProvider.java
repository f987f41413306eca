/*
 * Forwards any request with an Origin header set via header(), which replaces an existing Origin
 * value rather than adding a second one.
 */
package com.zendelix.showcase.map.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OriginHeaderProvider implements HttpClientInjector.ResponseProvider {

    @Override
    public Response provide(Request request, Interceptor.Chain chain) throws IOException {
        Request modified = request.newBuilder()
                .header("Origin", "trailmaps.example")
                .build();
        return chain.proceed(modified);
    }
}
