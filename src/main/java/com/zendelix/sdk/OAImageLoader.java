/*
 * Plugs OAImage models into Glide. For each load, Glide asks this loader for a URL and request
 * headers, and the wrapped GlideUrl loader fetches the stream.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.zendelix.sdk.api.HeaderHelper;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;
import java.util.Map;

/**
 * An image loader based on Glide, it uses the api class {@link ImageModule} to create
 * glide supported stream responses.
 */
public class OAImageLoader
        extends BaseGlideUrlLoader<OAImage> {

    private final ImageModule mImageModule;

    public OAImageLoader(ImageModule imageModule, ModelLoader<GlideUrl, InputStream> concreteLoader) {
        super(concreteLoader);
        mImageModule = imageModule;
    }

    @Override
    protected String getUrl(OAImage model, int width, int height, Options options) {
        // Integer.MIN_VALUE is Glide's marker for the original size. When at least one dimension
        // is a real size, the model is rebuilt as a sized copy: an existing resize operation is
        // kept, otherwise aspect-preserving scaling is requested. For example, an image with no
        // size loaded into 300x200 becomes maintainAspect(300, 200).
        if (height != Integer.MIN_VALUE || width != Integer.MIN_VALUE) {
            if (model.mSize == null) {
                model = model.newBuilder().maintainAspect(width, height).build();
            } else {
                model = model.newBuilder().specificOperation(model.mSize.getOperation(), width, height).build();
            }
        }
        return model.createUrl(mImageModule);
    }

    @Override
    protected Headers getHeaders(OAImage model, int width, int height, Options options) {
        // The result holds only User-Agent and, when HeaderHelper yields one, Authorization. An
        // Authorization value from the default headers is not copied over; it is passed to
        // HeaderHelper together with the configured credentials.
        Headers headers = super.getHeaders(model, width, height, options);
        Map<String, String> map = (headers != null) ? headers.getHeaders() : null;
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("User-Agent", mImageModule.getConfiguration().getUserAgent());

        String authorization = HeaderHelper.authorizationHeaderValue(mImageModule.getConfiguration().getCredentials(), (map != null) ? map.get("Authorization") : null);
        if (authorization != null) {
            builder.addHeader("Authorization", authorization);
        }

        return builder.build();
    }

    @Override
    public boolean handles(OAImage model) {
        return true;
    }

}
