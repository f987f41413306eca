package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zendelix.sdk.ResultListener
import java.util.Locale

/**
 * A factory to create custom or other custom generated bitmaps for use with the Glide library.
 *
 * PluggableBitmapCreatorFactory can be used to provide custom bitmaps to Glide requests
 *
 */
object PluggableBitmapCreatorFactory : ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    /**
     * A callback interface used to load pluggable bitmaps.
     */
    interface PluggableBitmapLoader {

        /**
         * @param pluggableBitmapData data describing the bitmap to be loaded
         */
        fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean

        /**
         * Load a bitmap with the specified parameters.
         *
         * @param pluggableBitmapData data describing the bitmap to be loaded
         * @param width the desired width of the bitmap
         * @param height the desired height of the bitmap
         */
        fun load(
            pluggableBitmapData: PluggableBitmapData,
            width: Int, height: Int,
            resultListener: ResultListener<Bitmap>
        )

        /**
         * Cancel any ongoing operations.
         */
        fun cancel()
    }

    /**
     * Glide fetcher that hands one request to the loader that was set when the model loader was
     * built.
     */
    private class BitmapCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?,
        private val pluggableBitmapData: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // A null loader fails the request at once rather than leaving Glide waiting for a
            // callback.
            if (pluggableBitmapLoader == null) {
                callback.onLoadFailed(Exception("Failed to load bitmap: pluggableImageLoader is null"))
                return
            }

            // The loader may answer on any thread, and the callback must be invoked exactly once.
            // A null bitmap is reported to Glide as a failure.
            pluggableBitmapLoader.load(pluggableBitmapData, width, height) { bitmap ->
                if (bitmap != null) {
                    callback.onDataReady(bitmap)
                } else {
                    callback.onLoadFailed(Exception("Failed to load bitmap via ${pluggableBitmapLoader::class.java}"))
                }
            }
        }

        /**
         * Glide may still receive a result after cancelling, because the loader is never told to
         * stop here.
         */
        override fun cancel() {
            // No operation, this bitmap creator doesn't support cancellation.
        }

        override fun cleanup() {
            // No operation, this bitmap creator data doesn't require cleanup.
        }

        override fun getDataClass(): Class<Bitmap> {
            return Bitmap::class.java
        }

        /**
         * Reporting LOCAL lets Glide treat the result as cheap to recreate when choosing its cache
         * strategy.
         */
        override fun getDataSource(): DataSource = DataSource.LOCAL
    }

    /**
     * The loader is captured when Glide calls build, so replacing the factory's loader later has
     * no effect on model loaders that already exist.
     */
    private class PluggableImageCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?
    ) : ModelLoader<PluggableBitmapData, Bitmap> {

        /**
         * Without a loader, Glide is told this model cannot be handled, so it can try other model
         * loaders.
         */
        override fun handles(pluggableBitmapData: PluggableBitmapData): Boolean =
            pluggableBitmapLoader?.canLoad(pluggableBitmapData) ?: false

        override fun buildLoadData(
            pluggableBitmapData: PluggableBitmapData,
            width: Int, height: Int,
            options: Options
        ): ModelLoader.LoadData<Bitmap> {

            // The cache key comes from the uri plus a fixed suffix, so these bitmaps do not share
            // cache entries with a plain URL load of the same uri. Width and height are not part
            // of this key.
            val imageUriKey: Key = GlideUrl(
                String.format(Locale.ENGLISH, PLUGGABLE_IMAGE_URI_TEMPLATE, pluggableBitmapData.uri)
            )

            val imageBuilder = BitmapCreator(
                pluggableBitmapLoader, pluggableBitmapData, width, height
            )
            return ModelLoader.LoadData(imageUriKey, imageBuilder)
        }

        companion object {
            private const val PLUGGABLE_IMAGE_URI_TEMPLATE = "%s#pluggable"
        }
    }

    /* factory */

    var pluggableBitmapLoader: PluggableBitmapLoader? = null

    /**
     * Must be set before Glide builds its registry, or every request from this factory fails.
     */
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> {
        return PluggableImageCreator(pluggableBitmapLoader)
    }

    /**
     * Cancels the shared loader, which can affect requests from any model loader that holds it.
     */
    override fun teardown() {
        pluggableBitmapLoader?.cancel()
    }
}
