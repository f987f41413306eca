// Stand-in for the Mapbox SDK 9.2.1 FileSource. The real one hands the resource cache path and the
// access token to the native engine (libmapbox-gl), which cannot be loaded on the JVM. This one keeps
// the path (default: the app's files folder) and the token of this process; a path change succeeds
// when the folder is writable and fails otherwise, as the SDK reports it.
package com.mapbox.mapboxsdk.storage;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.Mapbox;

import java.io.File;

public class FileSource {

    private static FileSource instance;
    private static String resourcesCachePath;
    private static String internalCachePath;

    private boolean activated;
    private String accessToken;

    public interface ResourcesCachePathChangeCallback {
        void onSuccess(@NonNull String path);

        void onError(@NonNull String message);
    }

    public interface ResourceTransformCallback {
        String onURL(int kind, String url);
    }

    public static synchronized FileSource getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FileSource();
        }
        return instance;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static void initializeFileDirsPaths(Context context) {
        getResourcesCachePath(context);
        getInternalCachePath(context);
    }

    @NonNull
    public static synchronized String getResourcesCachePath(@NonNull Context context) {
        if (resourcesCachePath == null) {
            resourcesCachePath = context.getFilesDir().getAbsolutePath();
        }
        return resourcesCachePath;
    }

    @NonNull
    public static synchronized String getInternalCachePath(@NonNull Context context) {
        if (internalCachePath == null) {
            internalCachePath = context.getCacheDir().getAbsolutePath();
        }
        return internalCachePath;
    }

    public static void setResourcesCachePath(@NonNull Context context, @NonNull String path,
                                             @NonNull ResourcesCachePathChangeCallback callback) {
        if (path.equals(getResourcesCachePath(context))) {
            callback.onSuccess(path);
        } else if (new File(path).isDirectory() && new File(path).canWrite()) {
            synchronized (FileSource.class) {
                resourcesCachePath = path;
            }
            callback.onSuccess(path);
        } else {
            callback.onError("Path is not writable: " + path);
        }
    }

    public static void setResourcesCachePath(@NonNull String path, @NonNull ResourcesCachePathChangeCallback callback) {
        setResourcesCachePath(Mapbox.getApplicationContext(), path, callback);
    }

    public boolean isActivated() {
        return activated;
    }

    public void activate() {
        activated = true;
    }

    public void deactivate() {
        activated = false;
    }

    public void setAccessToken(@Nullable String accessToken) {
        this.accessToken = accessToken;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    public void setApiBaseUrl(String baseUrl) {
    }

    public void setResourceTransform(ResourceTransformCallback callback) {
    }
}
