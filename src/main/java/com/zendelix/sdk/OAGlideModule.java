/*
 * Wires the SDK's model classes to the loaders that fetch or draw them when Glide initializes, and
 * every factory shares one OAX instance built from the given context. Models that are fetched map
 * to InputStream and pass through Glide's normal decoding. Avalanche icons and pluggable data map
 * straight to Bitmap. OAImage gets two loaders, and their registration order decides which one is
 * tried first.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.api.sync.AvalancheImageCreatorFactory;
import com.zendelix.sdk.api.sync.LocalImageDataSource;
import com.zendelix.sdk.api.sync.SocialShareImageLoaderFactory;
import com.zendelix.sdk.api.sync.StaticMapImageLoaderFactory;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;

import java.io.InputStream;

/**
 * Registers the SDK's image models with Glide: images, static maps, share images and waypoint
 * icons are loaded through the modules of {@link OAX} (local images first), avalanche icons and
 * pluggable bitmaps are drawn. {@link OAGlide} is the API generated for this module.
 */
@GlideModule(glideName = "OAGlide")
public final class OAGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // One OAX serves every factory below, so each loader reaches its module through the same
        // instance.
        final OAX oax = new OAX(context);
        registry.append(OAImage.class, InputStream.class, new OAImageLoaderFactory(oax.image()));
        // prepend puts the local source ahead of the remote loader appended above, so Glide tries
        // local images first and falls back to the remote one when the local source cannot handle
        // the model.
        registry.prepend(OAImage.class, InputStream.class, new LocalImageDataSource(context));
        registry.append(StaticMapImage.class, InputStream.class, new StaticMapImageLoaderFactory(context, oax.staticMap()));
        registry.append(SocialShareImage.class, InputStream.class, new SocialShareImageLoaderFactory(context, oax.socialShareImage()));
        registry.append(WaypointIconLoaderFactory.OAWaypointIcon.class, InputStream.class, new WaypointIconLoaderFactory(oax.platformData()));
        // These two are drawn rather than fetched, because their registrations produce a Bitmap
        // from the model directly.
        registry.append(AvalancheIconImage.class, Bitmap.class, new AvalancheImageCreatorFactory(context));
        registry.append(PluggableBitmapData.class, Bitmap.class, PluggableBitmapCreatorFactory.INSTANCE);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from loading modules declared in the manifest.
        return false;
    }
}
