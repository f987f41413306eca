/*
 * Handles z/x/y tile URLs whose file name is t.png or t.pbf. It passes them unchanged to the
 * shared TileRequestHandler and asks for a session token only when the token query parameter holds
 * the literal placeholder {token}.
 */
package com.zendelix.showcase.map.http;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenTileProvider implements HttpClientInjector.ResponseProvider {
    // Matches z/x/y tile urls ending in t.png or t.pbf, optionally with @2x
    static final String TILE_PATTERN = "^.*".concat("/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)").concat(".*$");

    private final TileRequestHandler handler;

    TokenTileProvider(TileRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public Response provide(Request incomingRequest, Interceptor.Chain chain) throws IOException {
        HttpUrl url = incomingRequest.url();

        // Any other token value, or no token parameter at all, sends the tile without a token, and
        // withCredentials then removes any token parameter.
        boolean offline = "{token}".equals(url.queryParameter("token"));

        return handler.handle(incomingRequest, chain, offline);
    }
}
