// Stand-in for the Mapbox SDK 9.2.1 FileSource. The real one hands the resource cache path and the
// access token to the native engine (libmapbox-gl), which cannot be loaded on the JVM. This one keeps
// the paths (the chosen resource cache path in the SDK's shared preferences) and the token.
package com.mapbox.mapboxsdk.storage;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.Mapbox;

import java.io.File;

/**
 * Keeps the cache paths in static fields, filled once from the SDK's shared preferences and the
 * app's directories, and one shared instance holding the token and activation flag.
 */
public class FileSource {

    private static final String PREFERENCES = "MapboxSharedPreferences";
    private static final String RESOURCES_CACHE_PATH = "fileSourceResourcesCachePath";

    private static String resourcesCachePath;
    private static String internalCachePath;
    private static FileSource instance;

    private boolean activated;
    private String accessToken;

    private FileSource() {
    }

    public static synchronized FileSource getInstance(@NonNull Context context) {
        initializeFileDirsPaths(context);
        if (instance == null) {
            instance = new FileSource();
        }
        return instance;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static synchronized void initializeFileDirsPaths(Context context) {
        if (resourcesCachePath == null) {
            Context app = context.getApplicationContext();
            resourcesCachePath = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(RESOURCES_CACHE_PATH, app.getFilesDir().getAbsolutePath());
            internalCachePath = app.getCacheDir().getAbsolutePath();
        }
    }

    @NonNull
    public static String getResourcesCachePath(@NonNull Context context) {
        initializeFileDirsPaths(context);
        return resourcesCachePath;
    }

    @NonNull
    public static String getInternalCachePath(@NonNull Context context) {
        initializeFileDirsPaths(context);
        return internalCachePath;
    }

    public static void setResourcesCachePath(@NonNull Context context, @NonNull String path,
            @NonNull ResourcesCachePathChangeCallback callback) {
        File dir = new File(path);
        if (!dir.isDirectory() || !dir.canWrite()) {
            callback.onError("Path is not writable: " + path);
            return;
        }
        initializeFileDirsPaths(context);
        resourcesCachePath = path;
        context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(RESOURCES_CACHE_PATH, path).apply();
        callback.onSuccess(path);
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

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The base URL is dropped here, whereas the SDK uses it for its API requests.
     */
    public void setApiBaseUrl(String baseUrl) {
    }

    /**
     * The callback is never kept or called here, unlike the SDK, where it may rewrite each
     * resource URL.
     */
    public void setResourceTransform(ResourceTransformCallback callback) {
    }

    public interface ResourceTransformCallback {
        String onURL(int kind, String url);
    }

    public interface ResourcesCachePathChangeCallback {
        void onSuccess(@NonNull String path);

        void onError(@NonNull String message);
    }
}
