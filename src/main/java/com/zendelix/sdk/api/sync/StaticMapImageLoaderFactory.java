/*
 * Lets Glide load a StaticMapImage as an InputStream. The factory passes Glide's GlideUrl loader
 * into each loader it builds. The loader resizes the map to the target, replaces the local object
 * id with its backend id, gets a URL from the StaticMapModule and delegates the download. A
 * missing id, a failed id mapping or a null URL ends in null load data.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

public class StaticMapImageLoaderFactory implements ModelLoaderFactory<StaticMapImage, InputStream> {

    private final Context mContext;
    private final StaticMapModule mStaticMapModule;

    public StaticMapImageLoaderFactory(final Context context, final StaticMapModule staticMapModule) {
        mContext = context;
        mStaticMapModule = staticMapModule;
    }

    @Override
    public ModelLoader<StaticMapImage, InputStream> build(final MultiModelLoaderFactory multiFactory) {
        // Reuses the URL loader already registered with Glide, so the network work stays in
        // Glide's own stack.
        final ModelLoader<GlideUrl, InputStream> urlLoader = multiFactory.build(GlideUrl.class, InputStream.class);
        return new StaticMapImageLoader(mContext, mStaticMapModule, urlLoader);
    }

    /**
     * Holds only constructor references, so there is nothing to tear down.
     */
    @Override
    public void teardown() { }

    // Internal loader

    public static class StaticMapImageLoader implements ModelLoader<StaticMapImage, InputStream> {

        private final RepositoryManager mRepositoryManager;
        private final StaticMapModule mStaticMapModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        public StaticMapImageLoader(
            final Context context,
            final StaticMapModule staticMapModule,
            final ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {

            // Fetched once per loader; it is needed to translate the map's local object id.
            mRepositoryManager = RepositoryManager.instance(context);

            mStaticMapModule = staticMapModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        @Nullable
        @Override
        public LoadData<InputStream> buildLoadData(
            @NonNull StaticMapImage staticMapImage,
            int width,
            int height,
            @NonNull Options options) {

            // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, and the size is left alone only
            // when both dimensions carry it. With no size, the map keeps its aspect inside the
            // target. With a size, its operation is kept and applied at the new width and height,
            // e.g. 300×150.
            if (height != Integer.MIN_VALUE || width != Integer.MIN_VALUE) {
                // Apply the requested target size
                if (staticMapImage.mSize == null) {
                    staticMapImage = staticMapImage.newBuilder()
                        .maintainAspect(width, height)
                        .build();
                } else {
                    staticMapImage = staticMapImage.newBuilder()
                        .specificOperation(staticMapImage.mSize.getOperation(), width, height)
                        .build();
                }
            }

            // Exit early
            if (staticMapImage.getOoiId() == null) {
                return null;
            }

            // Map the local id to its backend id
            final List<String> ooiIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(staticMapImage.getOoiId()));
            if (ooiIds != null && ooiIds.size() == 1) {
                // The URL is built from a rebuilt image carrying the backend id; a null URL means
                // no load.
                final String uri = staticMapImage.newBuilder().ooiId(ooiIds.get(0)).build().createUrl(mStaticMapModule);

                if (uri == null) {
                    return null;
                }

                return mDefaultUrlModelLoader.buildLoadData(new GlideUrl(uri), width, height, options);
            }

            return null;
        }

        /**
         * Accepts every map image; a missing id is caught when buildLoadData returns null.
         */
        @Override
        public boolean handles(@NonNull StaticMapImage staticMapImage) {
            // The ooiId is checked in buildLoadData()
            return true;
        }

    }

}
