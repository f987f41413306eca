/*
 * Converts between pixels and density-independent units using the display metrics of the given
 * context, and reports the screen size in either unit and whether the configuration is landscape.
 */
package com.zendelix.skyline.misc;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /**
     * Multiplies by the display density and truncates: 10 dp at density 2.75 is 27.5, returned as
     * 27; dpF keeps the fraction.
     */
    public static int dp(double value, Context ctx) {
        return (int) (ctx.getResources().getDisplayMetrics().density * value);
    }


    public static float dpF(double value, Context ctx) {
        return (float) (ctx.getResources().getDisplayMetrics().density * value);
    }


    public static int getScreenHeightInDip(Context ctx) {
        return pixelToDp(ctx, ctx.getResources().getDisplayMetrics().heightPixels);
    }


    public static int getScreenWidthInDip(Context ctx) {
        return pixelToDp(ctx, ctx.getResources().getDisplayMetrics().widthPixels);
    }


    public static float getPixelDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }


    public static int getScreenHeightInPx(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }


    public static int getScreenWidthInPx(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * min and max of the pixel height and width give the short and long side, whichever way the
     * screen is rotated.
     */
    public static int getSmallestSize(Context ctx) {
        return Math.min(getScreenHeightInPx(ctx), getScreenWidthInPx(ctx));
    }


    public static int getLargestSize(Context ctx) {
        return Math.max(getScreenHeightInPx(ctx), getScreenWidthInPx(ctx));
    }


    /**
     * Divides by density and truncates toward zero: 1080 px at density 2.75 gives 392.7, returned
     * as 392.
     */
    public static int pixelToDp(Context ctx, int pixelInt) {
        return (int) (pixelInt / getPixelDensity(ctx));
    }


    public static boolean isInLandScape(Context ctx) {
        // Any Throwable while reading the configuration is caught and reported as not landscape.
        try {
            return (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        } catch (Throwable e) {

        }

        return false;
    }

}
