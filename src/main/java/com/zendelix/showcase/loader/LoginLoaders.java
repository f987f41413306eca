/*
 * Builds RequestLoader instances for the community and platform-data SDK calls used by
 * LoaderUtils. Each anonymous subclass supplies createRequest, which RequestLoader calls on every
 * forced load with its OAX instance. The login and resend-activation factories read their inputs
 * from the args bundle once, at creation. They return null when required input is missing. The
 * login loader also chains a block that starts a community sync after a first successful login.
 */
package com.zendelix.showcase.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncAuthority;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.modules.UtilModule;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.showcase.ContextSingleton;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoginLoaders {

    protected static Loader<LoginResult> createLoginLoader(@NonNull final Context context, @Nullable Bundle args) {
        // Values are captured once here, so later edits to the bundle do not affect this loader's
        // requests.
        final String userName = args != null ? args.getString("login_user_name") : null;
        final String password = args != null ? args.getString("login_password") : null;
        final SingleSignOnProvider singleSignOnProvider = args != null ? (SingleSignOnProvider)args.getSerializable("login_single_sign_on_provider") : null;
        final String singleSignOnToken = args != null ? args.getString("login_single_sign_on_token") : null;
        final boolean waitForSync = args != null && args.getBoolean("wait_for_profile_sync", false);

        // Returns null unless a complete user name and password pair or a complete single sign-on
        // pair is present; for example, a user name with no password and no token gives null.
        if (!(userName != null && password != null || singleSignOnProvider != null && singleSignOnToken != null)) {
            return null;
        }

        return new RequestLoader<LoginResult>(context) {

            @Override
            protected BaseRequest<LoginResult> createRequest(final OAX oax) {
                // When both pairs are present, user name and password take precedence over single
                // sign-on.
                BaseRequest<LoginResult> loginRequest = (userName != null && password != null)
                        ? oax.communityX().user().login(userName, password)
                        : oax.communityX().user().singleSignOnLogin(singleSignOnProvider, singleSignOnToken);

                // The block receives the login result after the request completes and always
                // returns that same element. Callers therefore see the SDK result, and its side
                // effects run only in the case below.
                return oax.util().after(loginRequest, new UtilModule.Block<LoginResult, LoginResult>() {
                    @Override
                    public LoginResult process(LoginResult element) {
                        final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());

                        // Only a successful login, while the community authority has no completed
                        // sync timestamp, starts a sync and calls onLogin. A failed login, or a
                        // later one after a finished sync, skips both.
                        if (element.isSuccess() && repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)
                                .getLastCompleteSyncTimestamp() == null) {
                            if (waitForSync) {
                                // block until the user profile has been synced, at most 30 seconds
                                final CountDownLatch countDownLatch = new CountDownLatch(1);
                                RepositoryManager.SyncStatusListener syncStatusListener = new RepositoryManager.SyncStatusListener() {
                                    @Override
                                    public void onStatusChanged(SyncAuthority authority, SyncStatus status) {
                                        // The latch opens once a community status lists the user
                                        // profile repository as done. The listener then removes
                                        // itself, so later status changes are ignored.
                                        if (authority == SyncAuthority.COMMUNITY && status.getDoneRepositories().contains(Repository.Type.USER_PROFILE)) {
                                            countDownLatch.countDown();
                                            repositoryManager.unregisterSyncStatusListener(this);
                                        }
                                    }
                                };
                                repositoryManager.registerSyncStatusListener(syncStatusListener);
                                // The listener is registered before the sync is requested so that
                                // an early status change is not missed.
                                repositoryManager.requestCommunitySync();
                                try {
                                    // The boolean result is ignored, so when the profile is not
                                    // done within 30 seconds the login result is returned just as
                                    // if the sync had finished.
                                    countDownLatch.await(30, TimeUnit.SECONDS);
                                } catch (InterruptedException exception) {
                                    exception.printStackTrace();
                                    // After an interruption nothing waits on the latch any more,
                                    // so the listener is removed here.
                                    repositoryManager.unregisterSyncStatusListener(syncStatusListener);
                                }
                            } else {
                                repositoryManager.requestCommunitySync();
                            }
                            // Runs after the sync request, and also after the wait when
                            // waitForSync is set.
                            ContextSingleton.Companion.with(context).onLogin();
                        }
                        return element;
                    }
                });
            }
        };
    }

    protected static Loader<LoginResult> createAutoLoginLoader(@NonNull Context context) {
        return new RequestLoader<LoginResult>(context) {

            @Override
            protected BaseRequest<LoginResult> createRequest(OAX oax) {
                return oax.communityX().user().autoLogin();
            }
        };
    }

    protected static Loader<LogoutResult> createLogoutLoader(@NonNull final Context context) {
        return new RequestLoader<LogoutResult>(context) {

            @Override
            protected BaseRequest<LogoutResult> createRequest(OAX oax) {
                // logout is done by repository
                return RepositoryManager.instance(context).logoutUser();
            }
        };
    }

    protected static Loader<ResendActivationResult> createResendActivationLoader(@NonNull Context context, @Nullable Bundle args) {
        // A null bundle yields no loader, while a bundle without the user name key still builds
        // one that passes a null name to resendActivationEmail.
        final String userName = args != null ? args.getString("login_user_name", null) : null;

        if (args == null) {
            return null;
        }

        return new RequestLoader<ResendActivationResult>(context) {

            @Override
            protected BaseRequest<ResendActivationResult> createRequest(OAX oax) {
                // getOax() returns the same instance that RequestLoader passes in as oax.
                return getOax().communityX().user().resendActivationEmail(userName);
            }
        };
    }

    protected static Loader<List<OutdoorQualificationCountry>> createOutdoorQualificationsLoader(
            @NonNull final Context context) {
        return new RequestLoader<List<OutdoorQualificationCountry>>(context) {

            @Override
            protected BaseRequest<List<OutdoorQualificationCountry>> createRequest(OAX oax) {
                return oax.platformData().loadOutdoorQualifications();
            }
        };
    }

}
