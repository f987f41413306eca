package com.zendelix.sdk.api.image;

/**
 * Shared size, watermark and alpha settings, read by the URL builder to form the image path.
 */
public abstract class BaseImageOptions {

    final public Size mSize;

    final public boolean mWatermark;

    final public boolean mEnableAlpha;

    protected BaseImageOptions(ImageOptionsBuilder<?, ?> builder) {
        mSize = builder.mSize;
        mWatermark = builder.mWatermark;
        mEnableAlpha = builder.mEnableAlpha;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        // Exact class match, so options of two different subclasses are never equal even with
        // identical fields.
        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        BaseImageOptions baseImageOptions = (BaseImageOptions) that;

        if (mWatermark != baseImageOptions.mWatermark) {
            return false;
        }
        if (mEnableAlpha != baseImageOptions.mEnableAlpha) {
            return false;
        }
        // A null size counts as equal only to another null size.
        return mSize != null ? mSize.equals(baseImageOptions.mSize) : baseImageOptions.mSize == null;
    }

    @Override
    public int hashCode() {
        // Null size hashes as 0 so it stays consistent with equals.
        int result = (mSize != null ? mSize.hashCode() : 0);
        result = 31 * result + (mWatermark ? 1 : 0);
        result = 31 * result + (mEnableAlpha ? 1 : 0);
        return result;
    }

    /**
     * Describes an image size and the operator that should be used to fit that size
     */
    public static class Size {

        private final Operation mOperation;
        private final int mWidth;
        private final int mHeight;

        /**
         * Width and height of -1 are never read, because value() returns "full" when the operation
         * is null.
         */
        private Size(Operation operation) {
            mOperation = operation;
            mWidth = -1;
            mHeight = -1;
        }

        private Size(Operation operation, int width, int height) {
            mOperation = operation;
            mWidth = width;
            mHeight = height;
        }

        /**
         * @return the scale operation
         */
        public Operation getOperation() {
            return mOperation;
        }

        /**
         * @return the width in pixels
         */
        public int getWidth() {
            return mWidth;
        }

        /**
         * @return the height in pixels
         */
        public int getHeight() {
            return mHeight;
        }


        /**
         * Icons are scaled to 128x128 pixels as {@link Operation#ASPECT_FIT}
         */
        private static Size icon() {
            return new Size(Operation.ASPECT_FIT, 128, 128);
        }

        /**
         * Thumbnail images are scaled to 256x256 pixels as {@link Operation#ASPECT_FILL}
         */
        private static Size thumbnail() {
            return new Size(Operation.ASPECT_FILL, 256, 256);
        }

        /**
         * Gallery images are scaled to a maximum size of 2048x2048 pixels as {@link Operation#ASPECT_FILL}
         */
        private static Size gallery() {
            return new Size(Operation.ASPECT_FILL, 2048, 2048);
        }

        /**
         * The original image.
         */
        private static Size original() {
            // The only size with a null operation; value() turns it into "full".
            return new Size(null);
        }

        /**
         * A specific size.
         *
         * @param width  the width in pixels
         * @param height the height in pixels
         */
        private static Size specific(Operation operation, int width, int height) {
            return new Size(operation, width, height);
        }

        /**
         * @return the image size value for this image
         */
        String value() {
            // Null operation means the original image, with no dimensions in the path.
            if (mOperation == null) {
                return "full";
            }

            // Zero or negative sides become "-", so maintainAspectWidth(300) gives "300x-s" and a
            // 640 by 480 fill gives "640x480f".
            String width = mWidth > 0 ? Integer.toString(mWidth) : "-";
            String height = mHeight > 0 ? Integer.toString(mHeight) : "-";

            return width.concat("x").concat(height).concat(mOperation.getKey());
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) {
                return true;
            }
            if (that == null || getClass() != that.getClass()) {
                return false;
            }

            Size size = (Size) that;

            if (mWidth != size.mWidth) {
                return false;
            }
            if (mHeight != size.mHeight) {
                return false;
            }
            // Enum constants are singletons, so reference comparison is enough, and two nulls
            // match.
            return mOperation == size.mOperation;
        }

        @Override
        public int hashCode() {
            // Null operation hashes as 0 so the original size hashes consistently.
            int result = (mOperation != null ? mOperation.hashCode() : 0);
            result = 31 * result + mWidth;
            result = 31 * result + mHeight;
            return result;
        }
    }

    /**
     * Defines scale operation that should be an image
     */
    public enum Operation {

        /**
         * Maintain the aspect ratio and scale/crop the image to fit the properties it it can
         */
        MAINTAIN_ASPECT("s"),

        /**
         * Scale/crop the images to exactly fit the set properties, scaling it proportionally if it doesn't match the
         * original aspect ratio.
         */
        ASPECT_FIT("k"),

        /**
         * Scale the image to fill the set properties, scaling it proportionally if it doesn't match the original aspect
         * ratio.
         */
        ASPECT_FILL("f");

        /**
         * Single-letter suffix appended after the dimensions in the image path.
         */
        private final String mKey;

        Operation(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Common base for all the child image options
     *
     * @param <T> the impl ImageOptions builder
     * @param <V> the impl of ImageOptions itself
     */
    public static abstract class ImageOptionsBuilder<T extends ImageOptionsBuilder<T, V>, V> {

        private Size mSize;
        private boolean mWatermark;
        private boolean mEnableAlpha;

        /**
         * Copies an existing options object so a variant can be built without changing the source.
         */
        public ImageOptionsBuilder(BaseImageOptions options) {
            this.mSize = options.mSize;
            this.mWatermark = options.mWatermark;
            this.mEnableAlpha = options.mEnableAlpha;
        }

        public ImageOptionsBuilder() {
            // No size by default; the URL builder then leaves out the size part.
            mSize = null;
            mWatermark = false;
            mEnableAlpha = false;
        }

        /**
         * Fetch the image by specifying a scale Operation and explicit size
         *
         * @param operation the scale operation that should be used on the image
         * @param width     the to width fit the image to
         * @param height    the to height fit the image to
         * @return a builder with the specific size set up
         * @see Operation
         */
        public T specificOperation(Operation operation, int width, int height) {
            mSize = Size.specific(operation, width, height);
            return self();
        }

        /**
         * Fetch the image by specifying a size to maintain the aspect ratio with
         *
         * @param width the to width fit the image to
         * @param height the to height fit the image to
         * @return a builder with the specific size set up
         */
        public T maintainAspect(int width, int height) {
            mSize = Size.specific(Operation.MAINTAIN_ASPECT, width, height);
            return self();
        }

        /**
         * Fetch the image by specifying a specific with and maintaining aspect ratio
         *
         * @param width the to width fit the image to
         * @return a builder with the specific size set up
         */
        public T maintainAspectWidth(int width) {
            // Height 0 is written as "-" in the path, leaving the server free to choose it.
            mSize = Size.specific(Operation.MAINTAIN_ASPECT, width, 0);
            return self();
        }

        /**
         * Fetch the image by specifying a specific height and maintaining aspect ratio
         *
         * @param height the to height fit the image to
         * @return a builder set up with the specific size
         */
        public T maintainAspectHeight(int height) {
            // Width 0 is written as "-" in the path, leaving the server free to choose it.
            mSize = Size.specific(Operation.MAINTAIN_ASPECT, 0, height);
            return self();
        }

        /**
         * Fetch the image by specifyin both a width and a height and a specific aspect ratio which will scale the image by fitting it into the corner frame
         *
         * @param width  the image width
         * @param height the image height
         * @return a builder with the specific size set up
         */
        public T aspectFit(int width, int height) {
            mSize = Size.specific(Operation.ASPECT_FIT, width, height);
            return self();
        }

        /**
         * Fetch the image by specifying both a width and a height and a fixed aspect ratio. This scales the image and fits it to the defined size
         *
         * @param width  the image width
         * @param height the image height
         * @return a builder with the specific size set up
         */
        public T aspectFill(int width, int height) {
            mSize = Size.specific(Operation.ASPECT_FILL, width, height);
            return self();
        }

        /**
         * Fetch the image as icon. This is scaled to 128x128 pixels with the {@link Operation#ASPECT_FIT}
         */
        public T icon() {
            mSize = Size.icon();
            return self();
        }

        /**
         * Fetch the image as thumbnail. This is scaled to 256x256 pixels with the {@link Operation#ASPECT_FILL}
         */
        public T thumbnail() {
            mSize = Size.thumbnail();
            return self();
        }

        /**
         * Fetch the image as gallery image. This is scaled to fill a square frame of maximum 2048x2048 pixels using {@link Operation#ASPECT_FILL}
         */
        public T galleryImage() {
            mSize = Size.gallery();
            return self();
        }

        /**
         * Get the original image size, do not specify any sizes operation and scaling will simply not be taken into action
         */
        public T originalImage() {
            mSize = Size.original();
            return self();
        }

        /**
         * Enable or disable the watermark
         *
         * @param watermark the watermark state
         * @return the current builder
         */
        public T watermark(boolean watermark) {
            mWatermark = watermark;
            return self();
        }

        /**
         * Enable or disable image alpha
         *
         * @param enableAlpha the alpha state
         * @return the current builder
         */
        public T alpha(boolean enableAlpha) {
            mEnableAlpha = enableAlpha;
            return self();
        }

        public abstract V build();

        /**
         * Lets the shared setters return the concrete builder type so calls can be chained.
         */
        protected abstract T self();
    }
}
