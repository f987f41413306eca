/*
 * Decides whether the device can run the feature by checking sensors, system features and the
 * platform version, and builds texts naming what is missing. The support result is worked out once
 * and cached for the rest of the process.
 */
package com.zendelix.skyline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to determine if the library supports the phone on which it is run.
 */
public class VECompatibilityCheck {
    /**
     * Null until the first check; after that it holds the result for every caller, whatever
     * context they pass.
     */
    private static Boolean sSupportedCache;

    public static boolean isVirtualEyeSupported(Context context) {
        if (sSupportedCache == null) {
            // The message method returns the literal "fine" only when every check passes, so
            // matching that literal turns the message into a yes or no.
            sSupportedCache = (
                    getVirtualEyeSupportedErrorMessage(context)
                            .equals("fine"));
        }

        return sSupportedCache;
    }

    public static String getVirtualEyeSupportedErrorMessage(Context context) {
        // Support needs a compass, an accelerometer, SDK 15 or later, a back camera, GPS and a GPU
        // that is not flagged; the checks stop at the first one that fails.
        if (checkSensors(context) &&
                checkAndroidVersion() >= 15 &&
                checkBackCameraAvailability(context) &&
                checkGPS(context) && !isMaliGPU()) {
            return "fine";
        }

        List<String> listOfMissingSensors = getListOfMissingSensors(context);

        // The missing items print in list form followed by the SDK level; for example, a device
        // lacking only an accelerometer on SDK 28 gets "[accelerometer]\nAndroid sdk version :
        // 28\n". When nothing is listed, the result is an empty string.
        return (listOfMissingSensors.size() > 0)
                ? (listOfMissingSensors +
                "\nAndroid sdk version"+
                " : "+
                checkAndroidVersion()+
                "\n")
                : "";
    }

    /**
     * A null preText uses the default not-compatible text as the header; each missing item then
     * follows on its own line, prefixed by "- ", using the platform line separator.
     */
    public static String getMissingSensorsMessage(Context context, String preTextMessage) {
        List<String> missingSensors = getListOfMissingSensors(context);
        final StringBuilder stringBuilder = new StringBuilder();
        if (preTextMessage == null) {
            stringBuilder.append(context.getResources().getString(R.string.skyline_onboarding_notcompatible_description));
        } else {
            stringBuilder.append(preTextMessage);
        }

        stringBuilder.append(System.getProperty("line.separator"));
        for (String sensorName : missingSensors) {
            stringBuilder.append("- ");
            stringBuilder.append(sensorName);
            stringBuilder.append(System.getProperty("line.separator"));
        }

        return stringBuilder.toString();
    }

    /**
     * Builds a new list on each call. The accelerometer name is a fixed English word, while the
     * other names come from string resources and so follow the device language.
     */
    public static List<String> getListOfMissingSensors(Context context) {
        List<String> listOfMissingSensors = new ArrayList<>();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        listOfMissingSensors.clear();

        if (sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER) == null) {
            listOfMissingSensors.add("accelerometer");
        }

        if (sensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD) == null) {
            listOfMissingSensors.add(context.getString(
                    R.string.skyline_compatibility_sensor_name_compass));
        }

        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS)) {
            listOfMissingSensors.add(context.getString(
                    R.string.gps));
        }

        // Back camera availability is judged by the camera system feature, which on Android refers
        // to a camera facing away from the screen.
        if (!checkBackCameraAvailability(context)) {
            listOfMissingSensors.add(context.getString(
                    R.string.skyline_compatibility_sensor_name_rearcamera));
        }

        if (isMaliGPU()) {
            listOfMissingSensors.add(context.getString(
                    R.string.skyline_compatibility_sensor_name_compatible_gpu));
        }

        return listOfMissingSensors;
    }

    private static boolean checkSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD) != null &&
                sensorManager.getDefaultSensor(
                        Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Not part of the support check; callers use it on its own.
     */
    public static boolean hasGyroscope(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    private static boolean checkGPS(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns the platform API level, compared against 15 in the support check and shown in the
     * error message.
     */
    private static int checkAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }
    private static boolean checkBackCameraAvailability(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isMaliGPU() {
        return false;
    }

    public static void testGPUCompatibility(final Activity activity, GLSurfaceView surfaceView, final Runnable processOnCompatible, final boolean calledFromARCore) {
    }
}
