/*
 * Loads waypoint icon images for Glide by turning an OAWaypointIcon model into an InputStream. The
 * factory wraps whatever loader Glide has registered for GlideUrl, and WaypointIconLoader gives
 * each request a synthetic cache key plus a WaypointIconFetcher. The fetcher needs an icon class.
 * It uses the model's own class, or else fetches the platform's waypoint icon list asynchronously
 * and matches it by name. It then builds an icon-font URL that includes the color and hands the
 * download, its callback, cancel and cleanup to the wrapped URL loader's fetcher. OAWaypointIcon
 * and its Builder carry the name, class and color that drive this path.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Creates a {@link ModelLoader} which can load waypoint icons.
 */
public class WaypointIconLoaderFactory
        implements ModelLoaderFactory<WaypointIconLoaderFactory.OAWaypointIcon, InputStream> {

    /**
     * Shared by every loader and fetcher this factory builds; it supplies both the waypoint icon
     * list and the icon-font URLs.
     */
    private final PlatformDataModule mPlatformDataModule;

    public WaypointIconLoaderFactory(PlatformDataModule platformDataModule) {
        mPlatformDataModule = platformDataModule;
    }

    @NonNull
    @Override
    public ModelLoader<OAWaypointIcon, InputStream> build(
            @NonNull MultiModelLoaderFactory multiFactory) {
        // The GlideUrl-to-InputStream loader comes from Glide's registry, so the actual download
        // goes through whatever URL loader the app has configured.
        return new WaypointIconLoader(mPlatformDataModule,
                                      multiFactory.build(GlideUrl.class, InputStream.class));
    }

    @Override
    public void teardown() {
        // All our owned resources can be garbage collected
    }

    /**
     * Contains data about a waypoint icon.
     */
    public static class OAWaypointIcon {

        /**
         * Only consulted when no icon class is set; it is matched against the platform icon list
         * to find one.
         */
        @Nullable
        private final WaypointIcon.Name mIconName;

        /**
         * When non-null, the fetcher skips the icon list request and builds the icon-font URL
         * directly from this value.
         */
        @Nullable
        private final String mIconClass;

        /**
         * Passed unchanged into the icon-font query; null is allowed.
         */
        @Nullable
        private final String mColor;

        @Nullable
        public WaypointIcon.Name getIconName() {
            return mIconName;
        }

        @Nullable
        public String getIconClass() {
            return mIconClass;
        }

        @Nullable
        public String getColor() {
            return mColor;
        }

        @Override
        public String toString() {
            // This text ends up in the IOException that the fetcher reports when no icon can be
            // loaded.
            return "OAWaypointIcon{" +
                    "mIconName" + mIconName +
                    ", mIconClass='" + mIconClass + '\'' +
                    ", mColor='" + mColor + '\'' +
                    '}';
        }

        /**
         * Only Builder.build calls this constructor; it copies the builder's fields, so later
         * builder calls do not change the built instance.
         */
        private OAWaypointIcon(Builder builder) {
            mIconName = builder.mIconName;
            mIconClass = builder.mIconClass;
            mColor = builder.mColor;
        }

        /**
         * Starts a builder holding all three current values, so a variant such as another color
         * can be derived without touching this instance.
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Builder for {@link OAWaypointIcon}.
         */
        public static class Builder {

            @Nullable
            private WaypointIcon.Name mIconName;

            @Nullable
            private String mIconClass;

            @Nullable
            private String mColor;

            public Builder() {}

            public Builder(OAWaypointIcon icon) {
                this.mIconName = icon.mIconName;
                this.mIconClass = icon.mIconClass;
                this.mColor = icon.mColor;
            }

            /**
             * A waypoint without an icon leaves the builder unchanged; otherwise its name and
             * class are copied.
             */
            public Builder from(Waypoint waypoint) {
                if (waypoint.getIcon() != null) {
                    return from(waypoint.getIcon());
                }
                return this;
            }

            /**
             * Overwrites both name and class, even with null, and leaves any color already set in
             * place.
             */
            public Builder from(WaypointIcon waypointIcon) {
                iconName(waypointIcon.getName());
                iconClass(waypointIcon.getIconClass());
                return this;
            }

            public Builder iconName(@Nullable WaypointIcon.Name iconName) {
                mIconName = iconName;
                return this;
            }

            public Builder iconClass(@Nullable String iconClass) {
                mIconClass = iconClass;
                return this;
            }

            public Builder color(@Nullable String color) {
                mColor = color;
                return this;
            }

            /**
             * Performs no validation; a model with neither name nor class is later rejected by
             * WaypointIconLoader.handles.
             */
            @NonNull
            public OAWaypointIcon build() {
                return new OAWaypointIcon(this);
            }
        }
    }

    /**
     * Created per load; it resolves an icon class first, then delegates the byte fetch to the
     * wrapped URL loader.
     */
    private static class WaypointIconFetcher implements DataFetcher<InputStream> {

        private final PlatformDataModule mPlatformDataModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultImageLoader;
        private final OAWaypointIcon mIcon;
        private final int mWidth;
        private final int mHeight;
        private final Options mOptions;

        /**
         * Set only on the name-lookup path; cancel clears it after cancelling.
         */
        @Nullable
        private BaseRequest<List<WaypointIcon>> mWaypointIconsRequest;

        /**
         * Set once a delegated load is built; cleanup and cancel are forwarded to its fetcher.
         */
        @Nullable
        private ModelLoader.LoadData<InputStream> mDefaultLoadData;

        WaypointIconFetcher(
                PlatformDataModule platformDataModule,
                ModelLoader<GlideUrl, InputStream> defaultImageLoader,
                OAWaypointIcon icon,
                int width,
                int height,
                Options options) {
            mPlatformDataModule = platformDataModule;
            mDefaultImageLoader = defaultImageLoader;
            mIcon = icon;
            mWidth = width;
            mHeight = height;
            mOptions = options;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            if (mIcon.getIconClass() != null) {
                loadWithDefaultLoader(mIcon.getIconClass(), priority, callback);
            } else {
                mWaypointIconsRequest = mPlatformDataModule.loadWaypointIcons();
                mWaypointIconsRequest.async((waypointIcons) -> {
                            String iconClass = null;
                            if (waypointIcons != null) {
                                for (WaypointIcon icon : waypointIcons) {
                                    // Reference comparison on the name; the first match wins, and
                                    // no match leaves iconClass null, which ends in a load
                                    // failure.
                                    if (mIcon.getIconName() == icon.getName()) {
                                        iconClass = icon.getIconClass();
                                        break;
                                    }
                                }
                            }
                            // Runs inside the async callback, so a null list or a missing name
                            // still reaches the callback, as a failure.
                            loadWithDefaultLoader(iconClass, priority, callback);
                        }
                );
            }
        }

        /**
         * Turns the class and color into an icon-font URL and delegates to it. A null class, or a
         * null result from the wrapped loader's buildLoadData, reports an IOException instead.
         */
        private void loadWithDefaultLoader(@Nullable String iconClass, @NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            if (iconClass != null) {
                String url = mPlatformDataModule.iconFontIconUrl(
                        IconFontIconQuery.builder()
                                .name(iconClass)
                                .color(mIcon.getColor()).build());

                // The same width, height and options are passed on, so the wrapped loader sees the
                // size Glide requested.
                mDefaultLoadData = mDefaultImageLoader.buildLoadData(new GlideUrl(url),
                                                                     mWidth,
                                                                     mHeight,
                                                                     mOptions);
                if (mDefaultLoadData != null) {
                    // The callback is handed on directly, so the delegated fetcher's data or
                    // failure goes straight to Glide; the return skips the failure below.
                    mDefaultLoadData.fetcher.loadData(priority, callback);
                    return;
                }
            }

            callback.onLoadFailed(new IOException(
                    "Failed to load waypoint icon for: " + mIcon.toString()
            ));
        }

        /**
         * Only the delegated fetcher holds resources to release; the icon list request is dealt
         * with in cancel.
         */
        @Override
        public void cleanup() {
            if (mDefaultLoadData != null) {
                mDefaultLoadData.fetcher.cleanup();
            }
        }

        /**
         * Stops whichever stage is in flight; nulling the request keeps a second cancel from
         * cancelling it again.
         */
        @Override
        public void cancel() {
            if (mWaypointIconsRequest != null) {
                mWaypointIconsRequest.cancel();
                mWaypointIconsRequest = null;
            }

            if (mDefaultLoadData != null) {
                mDefaultLoadData.fetcher.cancel();
            }
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // The bytes come through the wrapped URL loader, which is why the source is reported
            // as remote.
            return DataSource.REMOTE;
        }
    }

    private static class WaypointIconLoader implements ModelLoader<OAWaypointIcon, InputStream> {

        /**
         * Fills in key, width and height; the resulting URL is never fetched and only identifies
         * the load.
         */
        private final static String WAYPOINT_ICON_URI_TEMPLATE = "waypointIcon://%s/%d/%d";

        private final PlatformDataModule mPlatformDataModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultImageLoader;

        WaypointIconLoader(
                PlatformDataModule platformDataModule,
                ModelLoader<GlideUrl, InputStream> defaultImageLoader) {
            mPlatformDataModule = platformDataModule;
            mDefaultImageLoader = defaultImageLoader;
        }

        /**
         * A model carrying only a color is refused, since the fetcher could resolve no icon class
         * from it.
         */
        @Override
        public boolean handles(@NonNull OAWaypointIcon oaWaypointIcon) {
            return
                    oaWaypointIcon.getIconName() != null ||
                            oaWaypointIcon.getIconClass() != null;
        }

        @Nullable
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull OAWaypointIcon icon,
                                                   int width,
                                                   int height,
                                                   @NonNull Options options) {

            String dummyKey = icon.getIconName() + "/" + icon.getIconClass() + "/" + icon.getColor();
            GlideUrl glideUrl = new GlideUrl(String.format(Locale.ENGLISH,
                                                           WAYPOINT_ICON_URI_TEMPLATE,
                                                           dummyKey,
                                                           width,
                                                           height));

            // The synthetic GlideUrl identifies this load, while the fetcher does the real work
            // with the stored model and size.
            return new LoadData<>(glideUrl, new WaypointIconFetcher(mPlatformDataModule,
                                                                    mDefaultImageLoader,
                                                                    icon,
                                                                    width,
                                                                    height,
                                                                    options));
        }
    }
}
