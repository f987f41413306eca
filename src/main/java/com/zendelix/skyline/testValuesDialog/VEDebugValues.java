package com.zendelix.skyline.testValuesDialog;

/**
 * Test values that override the camera's field of view, in degrees as text. Null or empty means
 * the camera's own values are used.
 */
public class VEDebugValues {
    public static String verticalFoV = null;
    public static String horizontalFoV = null;
}
