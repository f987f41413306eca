package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;

import java.io.InputStream;

/**
 * Registers the SDK's image loaders with Glide: {@link OAImage}s through the image module of the
 * OA instance, and {@link PluggableBitmapData} through {@link PluggableBitmapCreatorFactory}.
 * {@link OAGlide} is the API generated for this module.
 */
@GlideModule(glideName = "OAGlide")
public final class OAGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(OAImage.class, InputStream.class, new OAImageLoaderFactory(new OA(context).image()));
        registry.append(PluggableBitmapData.class, Bitmap.class, PluggableBitmapCreatorFactory.INSTANCE);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
