/*
 * Plugs into the Glide image loader so that images with local ids, or with ids held in the offline
 * store, are served from the local repository. The factory builds a model loader that wraps
 * Glide's default loader for OAImage. For a local image not stored offline, it first tries to map
 * the id to a backend id and let the default loader fetch that. Otherwise it returns a fetcher
 * that turns the stored bitmap into a stream. The Context passed in is used to reach the
 * RepositoryManager singleton.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Loads images from local data sources. Attached to the Glide image loader.
 */
public class LocalImageDataSource
        implements ModelLoaderFactory<OAImage, InputStream>
{

    private final Context mContext;

    public LocalImageDataSource(final Context context)
    {
        mContext = context;
    }

    @Override
    public ModelLoader<OAImage, InputStream> build(MultiModelLoaderFactory multiModelLoaderFactory)
    {
        // The default loader comes from Glide's registry for the same model and data types, so
        // mapped ids take the regular remote path.
        return new LocalOAImageLoader(mContext,
                multiModelLoaderFactory.build(OAImage.class, InputStream.class));
    }

    @Override
    public void teardown() {}

    private static class LocalOAImageLoader
            implements ModelLoader<OAImage, InputStream>
    {

        private static final String LOCAL_IMAGE_URI_TEMPLATE = "local://image/%s";

        private final Context mContext;

        private final ModelLoader<OAImage, InputStream> mDefaultImageLoader;

        private final RepositoryManager mRepositoryManager;

        LocalOAImageLoader(
                Context context,
                ModelLoader<OAImage, InputStream> defaultImageLoader)
        {
            super();
            mContext = context;
            mDefaultImageLoader = defaultImageLoader;
            mRepositoryManager = RepositoryManager.instance(mContext);
        }

        @Override
        public boolean handles(OAImage oaImage)
        {
            // Glide asks this loader to build load data only for images for which this returns
            // true.
            return SyncUtils.isLocalId(oaImage.mId) || mRepositoryManager.getOffline().hasOfflineImageId(oaImage.mId);
        }

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(OAImage oaImage, int width, int height, Options options)
        {
            BaseImageOptions.Size size = oaImage.mSize;
            // When the image carries no size, one is derived from the target width and height with
            // the aspect ratio kept.
            if (size == null) {
                size = ((OAImage.Builder) oaImage.newBuilder().maintainAspect(width, height)).build().mSize;
            }

            // An offline copy wins over a remote fetch, and a failed mapping falls through to the
            // local fetcher below.
            if (mDefaultImageLoader != null
                    && SyncUtils.isLocalId(oaImage.mId)
                    && !mRepositoryManager.getOffline().hasOfflineImageId(oaImage.mId)) {

                final List<String> mapped = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(oaImage.mId));
                if (mapped != null && mapped.size() == 1) {
                    return mDefaultImageLoader.buildLoadData(oaImage.newBuilder().id(mapped.get(0)).build(), width, height, options);
                }
            }

            final String uriElement = String.format(Locale.ENGLISH, LOCAL_IMAGE_URI_TEMPLATE, oaImage.mId);

            return new ModelLoader.LoadData<>(
                    new GlideUrl(uriElement),
                    new LocalStreamFetcher(mContext, oaImage.mId, size));
        }

    }

    private static class LocalStreamFetcher
            implements DataFetcher<InputStream>
    {

        private final Context mContext;

        private final String mId;

        private final BaseImageOptions.Size mSize;

        private BaseRequest<Bitmap> mImageRequest;

        LocalStreamFetcher(final Context context, final String id, final BaseImageOptions.Size size)
        {
            mContext = context;
            mId = id;
            this.mSize = size;
        }

        // Take local image data from DB
        @Override
        public void loadData(Priority priority, final DataCallback<? super InputStream> callback)
        {
            // mSize is always set by buildLoadData; the bitmap is requested at that width and
            // height and delivered asynchronously.
            mImageRequest = RepositoryManager.instance(mContext).loadImage(mId, mSize.getWidth(), mSize.getHeight());
            mImageRequest
                    .async(bitmap -> {
                        // A missing or recycled bitmap is reported to Glide as a failed load
                        // through an IOException naming the id.
                        if (bitmap == null || bitmap.isRecycled()) {
                            callback.onLoadFailed(new IOException("Local image with id " + mId + " could not be loaded"));
                        } else {
                            callback.onDataReady(StreamUtils.bitmapAsInputStream(bitmap, true));
                        }
                    });
        }

        @Override
        public void cleanup() {}

        @Override
        public void cancel()
        {
            // Cancels a pending repository load; clearing the field makes a second cancel do
            // nothing.
            if (mImageRequest != null) {
                mImageRequest.cancel();
                mImageRequest = null;
            }
        }

        @Override
        public Class<InputStream> getDataClass()
        {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource()
        {
            // Tells Glide the data comes from a disk cache rather than a remote source.
            return DataSource.DATA_DISK_CACHE;
        }

    }

}
