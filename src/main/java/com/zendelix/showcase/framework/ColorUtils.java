package com.zendelix.showcase.framework;

import android.graphics.Color;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class ColorUtils {

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales HSV value to 80 %; hue, saturation and alpha are kept. A value of 1.0 becomes
        // 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int withAlpha(int alpha, int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    // Returns null for null or unparsable input. Surrounding whitespace is trimmed first, so "
    // #ff0000 " parses.
    public static Integer parseColorOrNull(String colorString) {
        if (colorString == null) {
            return null;
        }
        try {
            return Color.parseColor(colorString.trim());
        } catch (Exception e) {
            // java.lang.IllegalArgumentException: Unknown color or
            // java.lang.StringIndexOutOfBoundsException: length=1; index=1
            e.printStackTrace();
        }
        return null;
    }

    /** The colour, or null for a missing or invalid string, as {@link #parseColorOrNull}. */
    public static Integer parseColor(String colorString) {
        return parseColorOrNull(colorString);
    }

    public static int parseColorOrDefault(String colorString, int defaultColor) {
        Integer color = parseColorOrNull(colorString);
        return color != null ? color : defaultColor;
    }

    public static int parseColorOrZero(String colorString) {
        Integer color = parseColorOrNull(colorString);
        return color != null ? color : 0;
    }

    public static int parseColorOrWhite(String colorString) {
        Integer color = parseColorOrNull(colorString);
        // 0xffffffff is opaque white.
        return color != null ? color : 0xffffffff;
    }

    /**
     * Converts a color defined in YIQ space to its nearest representable RGB color.
     * <p/>
     * The valid ranges of the arguments are the following:
     * Y = half-open range [0f, 1f)
     * I = half-open range [-0.5957f, 0.5957f)
     * Q = half-open range [-0.5226f, 0.5226f)
     *
     * @return an int array of length 3.
     */
    public static int[] yiqToRgb(double y, double i, double q) {
        int[] rgb = {
                (int) (255 * (y + 0.956 * i + 0.621 * q)),
                (int) (255 * (y - 0.272 * i - 0.647 * q)),
                (int) (255 * (y - 1.105 * i + 1.702 * q))};
        for (int index = 0; index < 3; ++index) {
            if (rgb[index] < 0) {
                rgb[index] = 0;
            } else if (rgb[index] > 255) {
                rgb[index] = 255;
            }
        }
        return rgb;
    }

    /**
     * Rotates the hues 180 degrees.
     */
    public static int invertHue(int color) {
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float[] yiq = rgbToYiq(r, g, b);
        double h = Math.abs(yiq[0] - 1f);
        double i = yiq[1];
        double q = yiq[2];
        int[] rgb = yiqToRgb(h, i, q);
        return Color.argb(alpha, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Transforms the given color into a hex string without alpha.
     */
    public static String toHexString(int color) {
        // Masking drops alpha, and %06X zero-pads, so 0x80000010 becomes "#000010".
        return String.format("#%06X", 0xffffff & color);
    }

    /**
     * @param color The input color
     * @return Returns the relative luminance of a color
     */
    public static double relativeLuminance(int color) {
        // Channels are used as raw 0..255 values with no linearisation, so the result ranges
        // 0..255 rather than 0..1; white gives 255.
        double Rs = Color.red(color);
        double Gs = Color.green(color);
        double Bs = Color.blue(color);

        double R = 0.2126 * Rs;
        double G = 0.7152 * Gs;
        double B = 0.0722 * Bs;

        return R + G + B;
    }

    /**
     * @return the contrast ratio between two colors
     */
    public static double contrastRatio(int c1, int c2) {
        double l1 = relativeLuminance(c1);
        double l2 = relativeLuminance(c2);
        double lMin = Math.min(l1, l2);
        double lMax = Math.max(l1, l2);

        // Because luminance here is 0..255, the 0.05 offsets are small relative to it; black on
        // white gives (255.05)/(0.05), about 5101.
        return (lMax + 0.05) / (lMin + 0.05);
    }

    /**
     * Converts a color defined in RGB space to YIQ space.
     *
     * @return a float array of length 3 with Y, I, and Q in the corresponding ranges:
     * Y = half-open range [0f, 1f)
     * I = half-open range [-0.5957f, 0.5957f)
     * Q = half-open range [-0.5226f, 0.5226f)
     */
    public static float[] rgbToYiq(int r, int g, int b) {
        float[] yiq = new float[3];

        // Channels are scaled to 0..1 before applying the weights, so white gives Y close to 1.
        float _r = r / 255f;
        float _g = g / 255f;
        float _b = b / 255f;

        yiq[0] = (float) (_r * 0.299 + _g * 0.587 + _b * 0.114);
        yiq[1] = (float) (_r * 0.596 - _g * 0.275 - _b * 0.322);
        yiq[2] = (float) (_r * 0.212 - _g * 0.523 + _b * 0.311);

        return yiq;
    }

}
