/*
 * Produces avalanche icon bitmaps for Glide by drawing them rather than fetching data. Glide calls
 * the factory's build to get a loader. The loader turns each AvalancheIconImage and target size
 * into a cache key and a BitmapCreator, and Glide then calls loadData on that fetcher. loadData
 * draws the bitmap in an async block and passes the result to Glide's callback. All loaders from
 * one factory share its OAX instance, which teardown cancels.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportTriangleFactory;
import com.zendelix.sdk.api.image.BaseImageOptions;

import java.util.Locale;

/**
 * Glide model loader factory for the {@link AvalancheIconImage}.
 * <p>
 * Creates the avalanche icon bitmaps locally.
 */
public class AvalancheImageCreatorFactory
    implements ModelLoaderFactory<AvalancheIconImage, Bitmap>
{
    /**
     * Created once per factory and handed to every loader and fetcher that the factory produces.
     */
    private final OAX mOA;

    public AvalancheImageCreatorFactory(final Context context)
    {
        mOA = new OAX(context);
    }

    @Override
    public ModelLoader<AvalancheIconImage, Bitmap> build(MultiModelLoaderFactory multiModelLoaderFactory)
    {
        return new AvalancheImageCreator(mOA);
    }

    @Override
    public void teardown()
    {
        // Since all loaders built by this factory share mOA, cancelling it here affects each of
        // them.
        mOA.cancel();
    }

    private static class AvalancheImageCreator
        implements ModelLoader<AvalancheIconImage, Bitmap>
    {
        /**
         * %s: bottom and top value, optionally followed by the altitude string.
         */
        private final static String LOCAL_IMAGE_URI_TEMPLATE = "local://image/avalanche_icon_%s";

        private final OAX mOA;

        /*package*/ AvalancheImageCreator(OAX oa)
        {
            mOA = oa;
        }

        @Override
        public LoadData<Bitmap> buildLoadData(final AvalancheIconImage model, int width, int height, Options options)
        {
            // width and height are the target size requested by Glide
            final BaseImageOptions.Size size = model.mSize != null ? model.mSize :
                ((AvalancheIconImage.Builder) model.newBuilder().maintainAspect(width, height)).build().mSize;

            // Worked cases: a 0x0 size gives a square of 56dp in pixels (112 at a density of 2.0),
            // 0x80 gives 80x80, 120x0 gives 120x120, and 120x80 stays 120x80.
            int w = size.getWidth();
            int h = size.getHeight();
            // This checks the model's size (w and h), not Glide's target size.
            if (w <= 0 && h <= 0) {
                // default avalanche icon size of 56dp:
                w = h = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                        mOA.getContext().getResources().getDisplayMetrics()));
            }
            else if (h > 0) {
                // a height was requested: without a width, use a square size
                if (w <= 0) {
                    w = h;
                }
            }
            else {
                // only width specified, use this for height as well:
                h = w;
            }

            // The name holds bottom, top and the optional altitude string but not w or h; for
            // example, bottom 2 and top 4 without altitude give "2_4". Two requests that differ
            // only in size therefore get the same GlideUrl.
            String modelName = "" + model.getBottom() + "_" + model.getTop();
            if (model.getAltitudeString() != null) {
                modelName += "_" + model.getAltitudeString();
            }

            // Locale.ENGLISH keeps the formatting of the key independent of the device locale.
            GlideUrl imageForLoad =
                new GlideUrl(String.format(Locale.ENGLISH, LOCAL_IMAGE_URI_TEMPLATE, modelName));
            DataFetcher<Bitmap> avalancheIconImageCreator =
                new BitmapCreator(mOA, model.getBottom(), model.getTop(), model.getAltitudeString(),
                    w, h);

            return new LoadData<>(imageForLoad, avalancheIconImageCreator);
        }

        @Override
        public boolean handles(AvalancheIconImage model)
        {
            // Every AvalancheIconImage is accepted, so no model falls through to another loader.
            return true;
        }
    }

    /**
     * Holds the icon values and the final pixel size resolved by the loader, and draws the bitmap
     * only when Glide calls loadData.
     */
    private static class BitmapCreator
        implements DataFetcher<Bitmap>
    {
        private final OAX mOA;

        private final int mBottom;

        private final int mTop;

        private final String mAltitudeString;

        private final int mWidth;

        private final int mHeight;

        /*package*/ BitmapCreator(OAX oa, int bottom, int top, String altitude, int width, int height)
        {
            mOA = oa;
            mBottom = bottom;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mAltitudeString = altitude;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super Bitmap> callback)
        {
            // Create the bitmap asynchronously and hand the result to the callback.
            mOA.util().block(new Block<Bitmap>()
            {
                @Override
                public Bitmap get()
                {
                    return AvalancheReportTriangleFactory.createTriangleViewBitmap(mOA.getContext(),
                            mWidth, mHeight, mBottom, mTop, mAltitudeString);
                }
            }).async(
                new ResultListener<Bitmap>()
                {
                    @Override
                    public void onResult(Bitmap bitmap)
                    {
                        // A null bitmap from the triangle factory is reported through onLoadFailed
                        // rather than onDataReady.
                        if (bitmap != null) {
                            callback.onDataReady(bitmap);
                        }
                        else {
                            // This creator knows no decoding or network errors
                            callback.onLoadFailed(new Exception("Failed to create avalanche-icon bitmap"));
                        }
                    }
                });
        }

        @Override
        public void cleanup()
        {
            // nothing to do (no streams etc. to close)
        }

        @Override
        public void cancel()
        {
            // not implemented
        }

        @Override
        public Class<Bitmap> getDataClass()
        {
            return Bitmap.class;
        }

        @Override
        public DataSource getDataSource()
        {
            // LOCAL tells Glide that the data was produced on the device, which Glide weighs when
            // choosing what to write to its disk cache.
            return DataSource.LOCAL;
        }
    }
}
