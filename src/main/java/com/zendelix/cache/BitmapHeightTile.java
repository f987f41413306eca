/*
 * Builds a height tile from a zip archive holding a JSON header entry and an image entry whose
 * pixels each carry one 16-bit sample. load needs both entries, passes the header to
 * HeightTile.parseHeader and keeps the decoded bitmap, whose width and height become the grid's
 * columns and rows and whose pixels getValue unpacks into heights.
 */
package com.zendelix.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class BitmapHeightTile extends HeightTile {

    private Bitmap bitmap;

    public BitmapHeightTile(String key, double originX, double originY) {
        super(key, originX, originY);
    }

    /**
     * Returns null when either entry is absent or reading fails; if an entry name repeats, the
     * later one wins. Closing the zip in finally also closes the passed stream.
     */
    public static BitmapHeightTile load(InputStream is, String key, double originX, double originY) {
        ZipInputStream zip = new ZipInputStream(is);

        try {
            Bitmap bitmap = null;

            JSONObject json = null;

            try {
                ZipEntry ze;

                while ((ze = zip.getNextEntry()) != null) {
                    String name = ze.getName();
                    if (name.equals(key + ".info")) {
                        json = readJson(zip);
                    } else if (name.equals(key + ".img")) {
                        bitmap = decodeBitmap(zip);
                    }
                    zip.closeEntry();
                }

                if (bitmap != null && json != null) {
                    BitmapHeightTile tile = new BitmapHeightTile(key, originX, originY);
                    tile.parseHeader(json);
                    tile.setBitmap(bitmap);
                    return tile;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Turns off dithering and density scaling, and premultiplication where the API allows, so
     * decoding keeps the exact pixel bits that carry the height.
     */
    private static Bitmap decodeBitmap(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            options.inPremultiplied = false;
        }
        options.inDither = false;
        options.inScaled = false;
        options.inPreferQualityOverSpeed = true;

        return BitmapFactory.decodeStream(is, null, options);
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected int getRows() {
        return bitmap.getHeight();
    }

    @Override
    protected int getColumns() {
        return bitmap.getWidth();
    }

    @Override
    protected double getValue(int x, int y) {
        if (x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return Double.NaN;
        }

        // the 16-bit height value is packed into the RGB565 channels
        int color = bitmap.getPixel(x, y);
        // Green bits 10-15, red bits 19-23 and blue bits 3-7 of the ARGB int are shifted into bits
        // 5-10, 11-15 and 0-4.
        int val = ((0xfc00 & color) >> 5) | ((0xf80000 & color) >> 8) | ((0xf8 & color) >> 3);

        // A packed 0 means no sample; otherwise 10000 maps to 0 and each unit adds 0.25, so 10400
        // gives 100.0 and 9600 gives -100.0.
        if (val == 0) {
            return Double.NaN;
        }

        return (val - 10000.0) / 4.0;
    }
}
