/*
 * Builds a photo from the current 3D view and saves it with its metadata. takeScreenshot reads the
 * GL framebuffer and hands the camera view a canvas over a fresh bitmap. When that snapshot
 * completes, it draws the GL image and a watermark onto the same canvas, saves a temporary JPEG in
 * the cache and writes EXIF data into it. It then shows a VEScreenshotFragment for the file.
 * savephotos is called separately with such a file: it copies it to MediaStore or external media
 * storage, or only broadcasts its URI, as the user setting decides. Several methods cast the
 * Context to VEMainActivity, so callers must pass that activity.
 */
package com.zendelix.skyline.main.screenshot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.cache.ElevationService;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.VECameraView;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.skyline.misc.ScreenUtils;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class VEScreenshotManager {
    /**
     * Extra key under which broadcastAboutPhoto puts the photo URI as a string.
     */
    public static final String SKYLINE_INTENT_EXTRA_PHOTO_FILE_PATH = "filePath";

    /**
     * Action of the in-process LocalBroadcastManager intent sent for each saved or announced
     * photo.
     */
    public static final String ACTION_SKYLINE_PHOTO_TAKEN = "com.zendelix.skyline.PHOTO_TAKEN";

    //REGION ===================== Public methods ======================

    public static void takeScreenshot(final Context context, final GL10 gl, final int width,
                                      final int height, VECameraView cameraView, final Location location,
                                      final SkylineAbstractOrientationProvider orientationProvider, final Float fieldOfView) {

        // The GL pixels are read before the asynchronous snapshot starts, so the image reflects
        // the frame current at call time. The canvas wraps the output bitmap, so everything drawn
        // onto it lands in the file saved below.
        final Bitmap glBitmap = getGLBitmap(gl, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        cameraView.takeSnapshot(canvas, width, height).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(
                new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap snapshot) {

                        // Runs only after the camera snapshot has emitted, and is observed on the
                        // main thread. The GL bitmap is then drawn over whatever the snapshot left
                        // on the canvas.
                        watermarkScreenshot(context, canvas, glBitmap, orientationProvider);

                        File file = saveTempScreenshot(context, bitmap);
                        // A null file means the cache dir was missing or the JPEG write failed; no
                        // EXIF or preview follows.
                        if (file == null) return;

                        VEScreenshotManager.writeExifData(context,
                                                          location,
                                                          file,
                                                          orientationProvider.getMagneticNorthAzimuth(),
                                                          fieldOfView,
                                                          cameraView.getZoomRatio());

                        // Committing a fragment transaction on a finishing activity is avoided;
                        // the saved file simply remains in the cache.
                        if (!((VEMainActivity) context).isFinishing()) {
                            FragmentManager fm = (((VEMainActivity) context).getSupportFragmentManager());
                            VEScreenshotFragment screenshotFragment = VEScreenshotFragment.newInstance(file);
                            fm.beginTransaction().add(screenshotFragment, "").commit();
                        }
                    }
                }
        );
    }

    /**
     * glReadPixels fills the int array with RGBA bytes. The loop swaps bits 16-23 with bits 0-7,
     * keeping alpha and green, to get Android ARGB ints. For example, 0xFF0000FF becomes
     * 0xFFFF0000. It also stores source row i at row height-1-i, because GL rows start at the
     * bottom.
     */
    private static Bitmap getGLBitmap(GL10 gl, int width, int height) {
        int b[] = new int[width * (height + 0)];
        int bt[] = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        for (int i = 0, k = 0; i < height; i++, k++) {//remember, that OpenGL bitmap is incompatible with Android bitmap
            for (int j = 0; j < width; j++) {        //and so we need to reverse it.
                int pix = b[i * width + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(height - k - 1) * width + j] = pix1;
            }
        }

        return Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws the supplied bitmap at the origin, then the watermark drawable in the bottom-left
     * corner. Any exception, such as a missing drawable resource, is swallowed, leaving the canvas
     * as drawn so far.
     */
    private static void watermarkScreenshot(final Context context, Canvas canvas, Bitmap bitmap,
                                            final SkylineAbstractOrientationProvider orientationProvider) {

        try {
            canvas.drawBitmap(bitmap, 0, 0, null);

            //draw the watermark drawable onto the canvas
            Drawable watermarkDrawable = ContextCompat.getDrawable(context, UserSettings.getInstance().getScreenshotWatermark());
            if (watermarkDrawable != null) {
                int width = ScreenUtils.dp(141, context);
                Bitmap watermarkImage = Bitmap.createBitmap(width, (int) (width * 0.2631578947368421), Bitmap.Config.ARGB_8888);
                // At density 1 on a 1920-pixel-high canvas, the image is 141 x 37. The bounds
                // become left 8, top 1920-37-16=1867, right 157, bottom 1912.
                watermarkDrawable.setBounds(
                        ScreenUtils.dp(8, context),
                        canvas.getHeight() - watermarkImage.getHeight() - ScreenUtils.dp(16, context),
                        watermarkImage.getWidth() + ScreenUtils.dp(16, context),
                        canvas.getHeight() - ScreenUtils.dp(8, context));
                watermarkDrawable.draw(canvas);
                watermarkImage.recycle();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a JPEG at quality 100 into the app cache under images/. Returns null when there is
     * no cache dir or when the write fails.
     */
    private static File saveTempScreenshot(Context context, Bitmap bitmap) {
        FileOutputStream fileOutputStream;

        File sdCardDir;
        File file = null;

        try {
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("MMddyyHHmmss", Locale.US);
            sdCardDir = context.getCacheDir();

            if (sdCardDir == null) return null;

            String dirPath = sdCardDir.getAbsolutePath() + "/images";
            File dirFile = new File(dirPath);
            // The mkdir result is ignored; an existing directory is fine, and a failed create
            // surfaces as an exception from FileOutputStream.
            dirFile.mkdir();
            // The name has one-second resolution, so two screenshots within the same second share
            // a path and the second overwrites the first.
            String fileName = "Skyline-" + df.format(date) + ".jpg";
            String imagePath = dirPath + "/" + fileName;
            file = new File(imagePath);

            fileOutputStream = new FileOutputStream(file);

            // compress reports a failed write by its result, not by an exception.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                file = null;
            }

            // The stream is still flushed and closed when compress failed; the null file is then
            // returned.
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * When persisting is enabled, it returns the copy result. On API 29+ that copy goes through
     * MediaStore. Below that it goes into the first external media dir, returning false when there
     * is none or it cannot be created. When persisting is disabled, it only broadcasts the cache
     * file's URI and returns true. IOException from the pre-Q copy propagates to the caller.
     */
    public static boolean savephotos(Context context, File filePath) throws IOException {

        if (UserSettings.getInstance().getPersistSkylinePhotos()) {
            boolean broadcastResult;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                broadcastResult = handleAndroidQStorage(context, filePath);
            } else {
                File milestoneDir = null;
                File externalMediaDir = null;

                File[] mediaDirs = context.getExternalMediaDirs();
                if (mediaDirs != null && mediaDirs.length > 0) {
                    externalMediaDir = mediaDirs[0];
                }

                // A null dir leaves milestoneDir null, which returns false. An existing dir, or
                // one mkdirs just created, is used as the target.
                if (externalMediaDir == null || externalMediaDir.exists() || externalMediaDir.mkdirs()) {
                    milestoneDir = externalMediaDir;
                }

                if (milestoneDir == null) {
                    return false;
                }

                String outputFilePath = milestoneDir.toString() + File.separator + filePath.getName();
                File outputFile = new File(outputFilePath);
                broadcastResult = copyFile(context, filePath, outputFile);
            }
            return broadcastResult;
        } else {
            return broadcastAboutPhoto(context, Uri.fromFile(filePath));
        }
    }

    //endregion

    //region ==================== Private methods =======================

    private static boolean handleAndroidQStorage(Context context, File filePath) {

        // Inserts a MediaStore row under Pictures/Zendelix with IS_PENDING set to 1. It streams
        // the file into that row in 1024-byte chunks. The finally block resets IS_PENDING to 0 on
        // every path after the insert, including failures, so the entry becomes visible either
        // way.
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filePath.getName());
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Zendelix");
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

        if (imageUri == null)
            return false;

        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath));
             OutputStream outputStream = contentResolver.openOutputStream(imageUri)) {
            if (outputStream == null) return false;

            byte[] buff = new byte[1024];
            int read;
            while ((read = bufferedInputStream.read(buff, 0, 1024)) != -1) {
                outputStream.write(buff, 0, read);
            }
            outputStream.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            contentValues.clear();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(imageUri, contentValues, null, null);
        }
    }

    /**
     * Returns false without copying if the activity is finishing. Otherwise it copies the whole
     * file with one transferTo call, requests a media scan, and returns the broadcast result,
     * which is always true.
     */
    private static boolean copyFile(Context context, File filePath, File outputFile) throws IOException {
        if (((VEMainActivity) context).isFinishing()) return false;

        try (FileChannel inChannel = new FileInputStream(filePath).getChannel();
             FileChannel outChannel = new FileOutputStream(outputFile).getChannel()) {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }


        addPicToGallery(context, outputFile);

        return broadcastAboutPhoto(context, Uri.fromFile(outputFile));

    }

    /**
     * Always returns true; the result only reports that the send was attempted.
     */
    private static boolean broadcastAboutPhoto(Context context, Uri photoUri) {
        Intent intent = new Intent(ACTION_SKYLINE_PHOTO_TAKEN);
        intent.putExtra(SKYLINE_INTENT_EXTRA_PHOTO_FILE_PATH, photoUri.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return true;
    }

    private static void addPhotoToTrackPhotoDB(File photoFile) {
    }

    /**
     * Sends the legacy scan-file broadcast for the photo and also scans its parent directory.
     * Completion of that scan hides the activity's loading spinner unless the activity is
     * finishing.
     */
    private static void addPicToGallery(Context context, File outputFile) {
        if (((VEMainActivity) context).isFinishing()) return;

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri contentUri = Uri.fromFile(outputFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        // -- scan the parent folder and hide the loading spinner once the scan is done
        String[] paths = new String[1];
        paths[0] = outputFile.getParentFile().getAbsolutePath();
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (((VEMainActivity) context).isFinishing()) return;
                ((VEMainActivity) context).hideLoadingSpinner();
            }
        });

    }

    /**
     * Every attribute, including make, model and date, is saved only when location is non-null;
     * without a location the file is left untouched. The heading is taken in radians and stored in
     * degrees with up to two decimals, so 1.5 becomes "85.94". Altitude is omitted when the
     * elevation service returns NaN.
     */
    private static void writeExifData(Context context, Location location, File screenshotFile, double magneticHeading,
                                      Float fieldOfView, double zoomLevel) {
        try {
            ExifInterface exifInterface = new ExifInterface(screenshotFile.getAbsolutePath());
            // Set the GPS attributes
            if (location != null) {
                String LATITUDE_REF = "N";
                String LONGITUDE_REF = "E";

                // References come from the sign while the values use absolute degrees; for
                // example, -33.9 yields "S" with a positive rational.
                if (location.getLatitude() < 0) {
                    LATITUDE_REF = "S";
                }
                if (location.getLongitude() < 0) {
                    LONGITUDE_REF = "W";
                }
                Log.i("DEBUG EXTRACTED", " LatiRef " + LATITUDE_REF);
                Log.i("DEBUG EXTRACTED", " LongiRef " + LONGITUDE_REF);
                Log.i("DEBUG EXTRACTED", " Lati " + getLatLongConverted(location.getLatitude()));
                Log.i("DEBUG EXTRACTED", " Longi " + getLatLongConverted(location.getLongitude()));

                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, getLatLongConverted(location.getLatitude()));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, LATITUDE_REF);
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, getLatLongConverted(location.getLongitude()));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, LONGITUDE_REF);
                double altitude = ElevationService.getInstance().getElevation(location, true);
                if (!Double.isNaN(altitude)) {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Double.toString(altitude));
                }

                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                double degrees = Math.toDegrees(magneticHeading);
                String formattedMagHeadDegrees = decimalFormat.format(degrees);
                String appVersionName = "";

                // -- write custom attributes
                try {
                    appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, context.getString(R.string.skyline_screenshot_exif_made_by) + "- Compass Heading : " + formattedMagHeadDegrees + ", " + "Version: " + appVersionName + ", "
                            + "Field of View: " + fieldOfView + ", Zoom: " + zoomLevel);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                exifInterface.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
                exifInterface.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);

                //set the "DateTime" EXIF attribute in yyyy:MM:dd HH:mm:ss format
                try {
                    Date date = new Date();
                    DateFormat formatterDay = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME, formatterDay.format(date));
                } catch (Exception e) {}

                // Nothing is written to the file until this call; earlier setAttribute calls only
                // change the in-memory copy.
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Location.convert with FORMAT_SECONDS gives "D:M:S.sss". The seconds are cut at the first '.'
     * or ',' (the separator can follow the locale), so fractions are dropped, not rounded. For
     * example, 47.3769 becomes "47:22:36.84" and then "47/1,22/1,36/1".
     */
    private static String getLatLongConverted(double latLong) {
        String convertedValue = Location.convert(Math.abs(latLong), Location.FORMAT_SECONDS);
        String[] latLongCoordinatesSplitArray = convertedValue.split(":");
        String seconds;
        String[] splittedSecondsArray = latLongCoordinatesSplitArray[2].split("[.,]");
        if (splittedSecondsArray.length == 0) {
            seconds = latLongCoordinatesSplitArray[2];
        } else {
            seconds = splittedSecondsArray[0];
        }
        return latLongCoordinatesSplitArray[0] + "/1," + latLongCoordinatesSplitArray[1] + "/1," + seconds + "/1"; //getting [Degree/1Minute/1Seconds/1] format
    }

//endregion
}
