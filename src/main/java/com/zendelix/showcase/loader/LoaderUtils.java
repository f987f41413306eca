/*
 * Starts the app's SDK loaders from a Fragment's LoaderManager and forwards each finished result
 * to a ResultListener. Each public method pairs a fixed loader id with an anonymous
 * ResultCallbacks whose createLoader calls the matching LoginLoaders factory. startLoader then
 * uses either initLoader or restartLoader. initLoader reuses an existing loader with that id along
 * with its data. restartLoader discards the existing loader and loads anew.
 */
package com.zendelix.showcase.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.showcase.framework.DebugLog;

import java.util.List;

public class LoaderUtils {

    /**
     * Adapts LoaderManager callbacks to a ResultListener; subclasses supply only createLoader,
     * which receives the Context captured at construction and the args bundle LoaderManager passes
     * to onCreateLoader.
     */
    private abstract static class ResultCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {

        private final Context context;

        private final ResultListener<T> listener;

        private ResultCallbacks(Context context, ResultListener<T> listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public Loader<T> onCreateLoader(int id, @Nullable Bundle args) {
            return createLoader(context, args);
        }

        @Override
        public void onLoadFinished(Loader<T> loader, T data) {
            // A null listener is allowed and simply drops results; otherwise every onLoadFinished
            // reaches it, including redelivery of retained data.
            if (listener != null) {
                listener.onResult(data);
            }
        }

        /**
         * Nothing to release, since no reference to the loaded data is kept here.
         */
        @Override
        public void onLoaderReset(Loader<T> loader) {
        }

        public abstract Loader<T> createLoader(Context context, Bundle args);
    }

    /**
     * Defaults to initLoader, so repeated calls with the same id attach to the existing loader
     * instead of sending the request again.
     */
    private static <T> Loader<T> startLoader(LoaderManager loaderManager, int loaderId, Bundle args,
            LoaderManager.LoaderCallbacks<T> callbacks) {
        return startLoader(loaderManager, loaderId, args, callbacks, false);
    }

    private static <T> Loader<T> startLoader(LoaderManager loaderManager, int loaderId, Bundle args,
            LoaderManager.LoaderCallbacks<T> callbacks, boolean forceRestart) {
        // restartLoader drops any loader with this id and builds a new one from the current args,
        // so the request repeats even when a result already exists.
        if (forceRestart) {
            DebugLog.logDebug(LoaderUtils.class.getName(), "calling restartLoader for Loader#" + loaderId);
            return loaderManager.restartLoader(loaderId, args, callbacks);
        }

        DebugLog.logDebug(LoaderUtils.class.getName(), "calling initLoader for Loader#" + loaderId);
        return loaderManager.initLoader(loaderId, args, callbacks);
    }

    /*
     *  community
     */

    public static void loginWithCredentials(@NonNull Fragment fragment, @Nullable Bundle args, @Nullable ResultListener<LoginResult> resultListener) {
        LoaderManager loaderManager = fragment.getLoaderManager();
        // The fixed id keeps this operation's loader apart from the others in the same
        // LoaderManager. With initLoader, args reach createLoader only when no loader with id 9
        // exists yet. New credentials passed while such a loader exists are therefore not used.
        startLoader(loaderManager, 9, args, new ResultCallbacks<LoginResult>(fragment.getContext(), resultListener) {
            @Override
            public Loader<LoginResult> createLoader(Context context, Bundle args) {
                return LoginLoaders.createLoginLoader(context, args);
            }
        });
    }

    public static void autoLogin(@NonNull Fragment fragment, @Nullable ResultListener<LoginResult> resultListener) {
        LoaderManager loaderManager = fragment.getLoaderManager();
        // No args are needed because auto login takes no input from the caller.
        startLoader(loaderManager, 10, null, new ResultCallbacks<LoginResult>(fragment.getContext(), resultListener) {
            @Override
            public Loader<LoginResult> createLoader(Context context, Bundle args) {
                return LoginLoaders.createAutoLoginLoader(context);
            }
        });
    }

    public static void logout(Fragment fragment, ResultListener<LogoutResult> resultListener) {
        LoaderManager loaderManager = fragment.getLoaderManager();
        startLoader(loaderManager, 11, null, new ResultCallbacks<LogoutResult>(fragment.getContext(), resultListener) {
            @Override
            public Loader<LogoutResult> createLoader(Context context, Bundle args) {
                return LoginLoaders.createLogoutLoader(context);
            }
        });
    }

    /**
     * When forceRestart is true, the email is sent again with the given args; when it is false,
     * any earlier result held under id 14 is reused.
     */
    public static void resendActivationEmail(Fragment fragment, Bundle args, boolean forceRestart,
            ResultListener<ResendActivationResult> resultListener) {
        LoaderManager loaderManager = fragment.getLoaderManager();
        startLoader(loaderManager, 14, args, new ResultCallbacks<ResendActivationResult>(fragment.getContext(), resultListener) {
            @Override
            public Loader<ResendActivationResult> createLoader(Context context, Bundle args) {
                return LoginLoaders.createResendActivationLoader(context, args);
            }
        }, forceRestart);
    }

    /*
     *  platformData
     */

    public static void loadOutdoorQualifications(Fragment fragment, Bundle args,
            ResultListener<List<OutdoorQualificationCountry>> resultListener) {
        // Delegates with forceRestart false, so a loader already holding id 15 is reused.
        loadOutdoorQualifications(fragment, args, false, resultListener);
    }

    public static void loadOutdoorQualifications(Fragment fragment, Bundle args, boolean forceRestart,
            ResultListener<List<OutdoorQualificationCountry>> resultListener) {
        LoaderManager loaderManager = fragment.getLoaderManager();
        startLoader(loaderManager, 15, args, new ResultCallbacks<List<OutdoorQualificationCountry>>(fragment.getContext(), resultListener) {
            @Override
            public Loader<List<OutdoorQualificationCountry>> createLoader(Context context, Bundle args) {
                return LoginLoaders.createOutdoorQualificationsLoader(context);
            }
        }, forceRestart);
    }

}
