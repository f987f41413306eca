/*
 * Lets Glide load a SocialShareImage as an InputStream. The factory hands each loader Glide's own
 * GlideUrl loader. The loader sizes the image to the requested target, swaps its local object id
 * for the backend id, builds a URL through the SocialShareImageModule and passes the download to
 * that URL loader. Any step that yields no id or no URL returns null load data, so no fetch
 * starts.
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
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.modules.SocialShareImageModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

public class SocialShareImageLoaderFactory implements ModelLoaderFactory<SocialShareImage, InputStream> {

    private final Context mContext;
    private final SocialShareImageModule mSocialShareImageModule;

    public SocialShareImageLoaderFactory(final Context context, final SocialShareImageModule socialShareImageModule) {
        mContext = context;
        mSocialShareImageModule = socialShareImageModule;
    }

    @Override
    public ModelLoader<SocialShareImage, InputStream> build(final MultiModelLoaderFactory multiFactory) {
        // The multi-factory supplies the GlideUrl-to-InputStream loader registered with Glide, so
        // this loader never opens connections itself and only turns a model into a URL.
        final ModelLoader<GlideUrl, InputStream> urlLoader = multiFactory.build(GlideUrl.class, InputStream.class);
        return new SocialSharingImageLoader(mContext, mSocialShareImageModule, urlLoader);
    }

    /**
     * Nothing to release here: the factory only keeps the references passed to its constructor.
     */
    @Override
    public void teardown() { }

    // Internal loader

    public static class SocialSharingImageLoader implements ModelLoader<SocialShareImage, InputStream> {

        private final RepositoryManager mRepositoryManager;
        private final SocialShareImageModule mSocialShareImageModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        public SocialSharingImageLoader(
            final Context context,
            final SocialShareImageModule socialShareImageModule,
            final ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {

            // The repository manager is looked up once per loader; buildLoadData needs it to turn
            // local ids into backend ids.
            mRepositoryManager = RepositoryManager.instance(context);

            mSocialShareImageModule = socialShareImageModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        @Nullable
        @Override
        public LoadData<InputStream> buildLoadData(
            @NonNull SocialShareImage socialShareImage,
            int width,
            int height,
            @NonNull Options options) {

            // Glide passes Integer.MIN_VALUE (Target.SIZE_ORIGINAL) for an original-size request,
            // and resizing is skipped only when both dimensions carry it. With no size set, the
            // image keeps its aspect inside width × height. Otherwise the existing size operation
            // is kept and only its dimensions change, e.g. a 200×100 target keeps the operation
            // but applies it at 200×100.
            if (height != Integer.MIN_VALUE || width != Integer.MIN_VALUE) {
                // Apply the requested target size
                if (socialShareImage.mSize == null) {
                    socialShareImage = socialShareImage.newBuilder()
                        .maintainAspect(width, height)
                        .build();
                } else {
                    socialShareImage = socialShareImage.newBuilder()
                        .specificOperation(socialShareImage.mSize.getOperation(), width, height)
                        .build();
                }
            }

            // Exit early
            if (socialShareImage.getOoiId() == null) {
                return null;
            }

            // Map the local id to its backend id
            final List<String> ooiIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(socialShareImage.getOoiId()));
            if (ooiIds != null && ooiIds.size() == 1) {
                // The URL comes from a rebuilt image that carries the backend id in place of the
                // local one.
                final String uri = socialShareImage.newBuilder().ooiId(ooiIds.get(0)).build().createUrl(mSocialShareImageModule);

                if (uri == null) {
                    return null;
                }

                // Width, height and options are passed on unchanged, so the URL loader sees the
                // same target as this call.
                return mDefaultUrlModelLoader.buildLoadData(new GlideUrl(uri), width, height, options);
            }

            return null;
        }

        /**
         * Every model is accepted here; one without an id is turned away later, when buildLoadData
         * returns null.
         */
        @Override
        public boolean handles(@NonNull SocialShareImage socialShareImage) {
            // The ooiId is checked in buildLoadData()
            return true;
        }

    }

}
