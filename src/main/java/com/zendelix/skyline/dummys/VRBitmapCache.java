/*
 * Returns empty icon names, and renders one fixed vector drawable into a bitmap of the requested
 * width whatever name or flags are passed.
 */
package com.zendelix.skyline.dummys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zendelix.skyline.R;

public class VRBitmapCache {


    public static String getDefaultWptIcon() {
        return "";
    }

    public static String getStartWaypointIcon() {
        return "";
    }

    public static String getFinishWaypointIcon() {
        return "";
    }

    /**
     * Returns null if the drawable can't be created. Height follows the drawable's aspect ratio: a
     * 24x32 drawable at width 120 gives 120 / 0.75 = 160 pixels. Bitmap.createBitmap rejects a
     * width or height of zero.
     */
    public Bitmap getVRIconWithoutCaching(Context context, String name, int width, boolean text, boolean b, boolean d) {
        VectorDrawableCompat drawable = null;

        int id = R.drawable.ic_summit_flag;

        drawable = VectorDrawableCompat.create(context.getResources(), id, context.getTheme());
        if (drawable == null) {
            return null;
        }

        float aspectRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();

        Bitmap b1 = Bitmap.createBitmap(width, (int)(width / aspectRatio), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b1);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return b1;
    }
}
