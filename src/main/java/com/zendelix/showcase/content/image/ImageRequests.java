package com.zendelix.showcase.content.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.objects.IdObject;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Builds preconfigured Glide requests for avalanche icons, object images and static map images.
 */
public class ImageRequests {
  public static GlideRequest<Drawable> createAvalancheIconRequest(Context context, GlideRequests requests, int bottom, int top, Integer elevation) {
    // With no elevation the icon is built without an altitude string.
    String altitudeString = elevation != null
        ? FormatterFactory.fromContext(context).createElevationFormatter().formatAltitude(elevation)
        : null;

    return requests.load(AvalancheIconImage.builder()
        .bottom(bottom)
        .top(top)
        .altitudeString(altitudeString)
        .build())
        .priority(Priority.NORMAL)
        .dontTransform();
  }

  /**
   * Generic image request to display images. Can be used for static map images as well as OOI images.
   *
   * @param context      To provide context for size and layout decisions
   * @param requests     The {@link GlideRequests} to create the request
   * @param mapImageHash Passed to the static map image builder if no object is given
   * @param imageHash    Cache signature used for static map images
   * @param idObject     The object to create the request for
   * @return A preconfigured {@link GlideRequest} for image loading
   */
  public static GlideRequest<Drawable> createImageRequest(Context context, GlideRequests requests, String mapImageHash, String imageHash, IdObject idObject) {
    return createImageRequestWithFlag(context, requests, mapImageHash, imageHash, idObject, false);
  }

  public static GlideRequest<Drawable> createImageRequestWithFlag(Context context, GlideRequests requests, String mapImageHash, String imageHash, IdObject idObject, boolean forceThumb) {
    return createIdImageRequest(context, requests, mapImageHash, imageHash, idObject != null ? idObject.getId() : null, forceThumb);
  }

  /**
   * Builds the smaller request, limited to the maximum list image width. An image id takes
   * precedence; with no id the static map image for mapImageHash is loaded.
   */
  private static GlideRequest<Drawable> createIdImageRequest(Context context, GlideRequests requests, String mapImageHash, String imageHash, String oaImageId, boolean forceThumb) {
    final Resources res = context.getResources();

    int maxWidth = res.getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width_max);

    GlideRequest<Drawable> request = requests.load(oaImageId != null
        ? OAImage.builder(oaImageId).maintainAspectWidth(maxWidth).build()
        : StaticMapImage.builder(mapImageHash).maintainAspectWidth(maxWidth).build())
        .priority(Priority.LOW)
        .dontTransform()
        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

    // Only static map requests get the extra cache signature, so a new imageHash gives a fresh
    // cache entry for the same map hash. Image-id requests keep the default key.
    if (imageHash != null && oaImageId == null) {
      request = request.signature(new ObjectKey(imageHash));
    }

    // Only with forceThumb does the portrait-keeping transform run, using the header ratio from
    // imageSize.
    if (forceThumb) {
      int[] size = imageSize(context, IMAGE_RATIO_HEADER);
      float aspectRatio = (float) size[0] / size[1];

      return request.transform(new KeepPortraitTransformation(context, aspectRatio));
    }

    return request;
  }

  private static final float IMAGE_RATIO_HEADER = 16f / 9f;

  /**
   * Generic image request to display regular sized images. Can be used for static map images as well as OOI images.
   *
   * @param context              To provide context for size and layout decisions
   * @param requests             The {@link GlideRequests} to create the request
   * @param mapImageHash         Passed to the static map image builder if no object is given
   * @param oaImageId            Cache signature used for static map images
   * @param idObject             The object to create the request for
   * @return A preconfigured {@link GlideRequest} for image loading
   */
  public static GlideRequest<Drawable> createImageRequestForObject(Context context, GlideRequests requests, String mapImageHash, String oaImageId, IdObject idObject) {
    return createObjectImageRequest(context, requests, mapImageHash, oaImageId, idObject, false);
  }

  public static GlideRequest<Drawable> createObjectImageRequest(Context context, GlideRequests requests, String mapImageHash, String imageHash, IdObject idObject, boolean forceThumb) {
    return createIdImageRequestWithFlag(context, requests, mapImageHash, imageHash, idObject != null ? idObject.getId() : null, forceThumb);
  }

  /**
   * Generic image request to display regular sized images. Can be used for static map images as well as OOI images.
   *
   * @param context              To provide context for size and layout decisions
   * @param requests             The {@link GlideRequests} to create the request
   * @param mapImageHash         Passed to the static map image builder if no image id is given.
   * @param imageHash            Cache signature used for static map images.
   * @param oaImageId            The id for the image. This takes precedence over the map image parameter.
   * @return A preconfigured {@link GlideRequest} for image loading
   */
  public static GlideRequest<Drawable> createImageRequestForId(Context context, GlideRequests requests, String mapImageHash, String imageHash, String oaImageId) {
    return createIdImageRequestWithFlag(context, requests, mapImageHash, imageHash, oaImageId, false);
  }

  /**
   * Full-size request keyed to the header size, using the narrower request from
   * createIdImageRequest as its thumbnail so something shows while the large image loads.
   */
  private static GlideRequest<Drawable> createIdImageRequestWithFlag(Context context, GlideRequests requests, String mapImageHash, String imageHash, String oaImageId, boolean forceThumb) {
    int[] size = imageSize(context, IMAGE_RATIO_HEADER);
    float aspectRatio = (float) size[0] / size[1];
    // Both bounds equal the longest side, so the server keeps the aspect ratio whether the image
    // is landscape or portrait.
    int maxLongSide = Math.max(size[0], size[1]);

    GlideRequest<Drawable> glideRequest = requests.load(oaImageId != null
        ? OAImage.builder(oaImageId).maintainAspect(maxLongSide, maxLongSide).build()
        : StaticMapImage.builder(mapImageHash).maintainAspect(maxLongSide, maxLongSide).build())
        .thumbnail(createIdImageRequest(context, requests, mapImageHash, imageHash, oaImageId, forceThumb))
        .priority(Priority.LOW)
        .dontTransform()
        .transition(DrawableTransitionOptions.withCrossFade())
        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

    if (imageHash != null && oaImageId == null) {
      glideRequest = glideRequest.signature(new ObjectKey(imageHash));
    }

    // The transform is added to the main request here, and again inside the thumbnail request when
    // forceThumb is set.
    return forceThumb
        ? glideRequest.transform(new KeepPortraitTransformation(context, aspectRatio))
        : glideRequest;
  }

  public static int[] defaultImageSize(Context context) {
    return imageSize(context, IMAGE_RATIO_HEADER);
  }

  /**
   * Returns {width, height} for a header image. Width is the shorter screen side. Height is width
   * / targetRatio, capped at half the screen height. Example: 1080x1920 at 16:9 gives width 1080,
   * height min(608, 960) = 608.
   */
  private static int[] imageSize(Context context, float targetRatio) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    int height = metrics.heightPixels;
    int width = metrics.widthPixels;
    // Using the shorter side keeps header size the same in both orientations.
    width = width > height ? height : width;

    int maxHeight = Math.round(height * HEADER_IMAGE_HEIGHT_PERCENT_MAX);
    return new int[]{width, Math.min(Math.round((float) width / targetRatio), maxHeight)};
  }

  private static final float HEADER_IMAGE_HEIGHT_PERCENT_MAX = 0.50f;
  private static final float BLUR_DOWN_SCALE = 0.4f;

  /**
   * For portrait targets, draws the image at the given aspect ratio over a blurred copy of itself.
   */
  private static class KeepPortraitTransformation extends BitmapTransformation {
    private static final byte[] ID = "com.zendelix.showcase.content.images.KeepPortraitTransformation".getBytes(CHARSET);
    private final float aspectRatio;
    private final Context appContext;

    public KeepPortraitTransformation(Context context, float aspectRatio) {
      this.appContext = context.getApplicationContext();
      this.aspectRatio = aspectRatio;
    }

    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
      // Landscape or square targets, or a NaN ratio (from a 0/0 size), are returned unchanged.
      if (Float.isNaN(aspectRatio) || outHeight <= outWidth) {
        return toTransform;
      }

      // Foreground width comes from the target height, e.g. height 1600 at 16:9 gives width 2844.
      // Both layers share this width and height.
      int newWidth = Math.round((float) outHeight * aspectRatio);
      Bitmap forelayer = TransformationUtils.fitCenter(pool, toTransform, newWidth, outHeight);
      Bitmap backgroundlayer = TransformationUtils.centerCrop(pool, blurBitmap(appContext, toTransform), newWidth, outHeight);
      return overlayBitmap(backgroundlayer, forelayer);
    }

    /**
     * Instances with the same aspectRatio compare equal and share one hashCode and disk cache key,
     * so Glide treats them as the same transform.
     */
    @Override
    public boolean equals(Object o) {
      return o instanceof KeepPortraitTransformation
          && Float.compare(((KeepPortraitTransformation) o).aspectRatio, aspectRatio) == 0;
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest) {
      messageDigest.update(ID);
      messageDigest.update(ByteBuffer.allocate(4).putFloat(aspectRatio).array());
    }

    @Override
    public int hashCode() {
      return 31 * 2007368642 + Float.floatToIntBits(aspectRatio);
    }
  }

  /**
   * Scales the bitmap to 40% before blurring, which makes the blur cheaper and, once scaled back
   * up, wider. Radius 15 is within the 0 to 25 range ScriptIntrinsicBlur accepts.
   */
  static private Bitmap blurBitmap(Context context, Bitmap originalBitmap) {
    Bitmap blurInputBitmap = Bitmap.createScaledBitmap(
        originalBitmap,
        Math.round(originalBitmap.getWidth() * BLUR_DOWN_SCALE),
        Math.round(originalBitmap.getHeight() * BLUR_DOWN_SCALE),
        false);

    Bitmap bitmap = Bitmap.createBitmap(blurInputBitmap);

    final RenderScript rs = RenderScript.create(context);
    final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    final Allocation tmpIn = Allocation.createFromBitmap(rs, blurInputBitmap);
    final Allocation tmpOut = Allocation.createFromBitmap(rs, bitmap);
    theIntrinsic.setRadius(15f);
    theIntrinsic.setInput(tmpIn);
    theIntrinsic.forEach(tmpOut);
    tmpOut.copyTo(bitmap);
    tmpIn.destroy();
    tmpOut.destroy();
    theIntrinsic.destroy();
    rs.destroy();

    return bitmap;
  }

  /**
   * Output takes its size and config from bg. fg is centred horizontally and aligned to the top.
   */
  static private Bitmap overlayBitmap(Bitmap bg, Bitmap fg) {
    Bitmap combinedBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
    Canvas canvas = new Canvas(combinedBitmap);

    canvas.drawBitmap(bg, new Matrix(), null);

    float left = (canvas.getWidth() / 2f) - fg.getWidth() / 2f;
    canvas.drawBitmap(fg, left, 0, null);

    return combinedBitmap;
  }
}
