/*
 * Registers OAImage loading with Glide. Each build call asks Glide for its GlideUrl-to-InputStream
 * loader and wraps it in an OAImageLoader that shares the one ImageModule given to this factory.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;

/**
 * A factory for OA Api based image loading.
 */
public class OAImageLoaderFactory
        implements ModelLoaderFactory<OAImage, InputStream> {

    private final ImageModule mImageModule;

    public OAImageLoaderFactory(ImageModule imageModule) {
        mImageModule = imageModule;
    }

    @Override
    public ModelLoader<OAImage, InputStream> build(MultiModelLoaderFactory multiModelLoaderFactory) {
        ModelLoader<GlideUrl, InputStream> modelLoader = multiModelLoaderFactory.build(GlideUrl.class, InputStream.class);
        return new OAImageLoader(mImageModule, modelLoader);
    }

    /**
     * Nothing to release, since the factory holds only the module reference.
     */
    @Override
    public void teardown() {
    }

}
