/*
 * Runs one sync pass over the repositories queried for this sync. It first requires a successful
 * auto-login, then may switch back to the previously stored logon organization, then syncs each
 * repository in order, sending start and finish notifications per repository and for the whole
 * pass. mCurrentRepository, guarded by getLock(), records which repository is syncing so that a
 * cancel callback can call cancelSync on it. A complete-sync timestamp is written only when no
 * repository failed and the done repositories equal the authority's default ordered types.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.util.List;

/**
 * Sync Adapter for all {@link Repository} implementations.
 */
public class CommunitySyncAdapter
        extends BaseSyncAdapter {

    /**
     * Repository whose sync is running, or null outside that call; read and written only under
     * getLock() so the cancel callbacks and onPerformSync see the same value.
     */
    private Repository mCurrentRepository;

    public CommunitySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public CommunitySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);

        // Cleared before login so that a cancel arriving during login finds no repository to
        // cancel.
        synchronized (getLock()) {
            mCurrentRepository = null;
        }

        // With nothing queried, the pass finishes with START_ABORTED before notifyStart is ever
        // sent.
        if (getQueriedRepositories().isEmpty()) {
            notifyFinish(SyncError.START_ABORTED);
            getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(), "Sync failed: no repositories to sync specified");
            return;
        }

        final OAX oaxSdk = new OAX(getContext());

        notifyStart(null);

        // Check for logged in user
        final LoginResult loginResult = oaxSdk.communityX().user().autoLogin(true).sync();

        // A missing result or a network error marks every queried repository done without syncing
        // it, so no repository is left pending.
        if (loginResult == null || loginResult.getType() == LoginResult.Type.NETWORK_ERROR) {
            // Do not proceed without a login
            addToDoneRepositories(getQueriedRepositories());
            notifyFinish(SyncError.NETWORK_ERROR);
            return;
        }

        // Login returned but failed or has no session: the user is logged out through the
        // repository manager before finishing with NOT_LOGGED_IN.
        if (!loginResult.isSuccess() || loginResult.getSession() == null) {
            addToDoneRepositories(getQueriedRepositories());
            getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(), "Sync failed: user not logged in");
            getRepositoryManager().logoutUser().sync();
            notifyFinish(SyncError.NOT_LOGGED_IN);
            return;
        }

        // Enforce a login with the previously used organization
        if (getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.enforceLogonOrganization)) {
            final Session session = loginResult.getSession();
            // The first sync stores the session's organization. A later session with a different
            // organization triggers a switch back to the stored one; if the switch fails, the
            // stored value is replaced, so for stored "A" and session "B" the setting becomes "B"
            // and the next sync does not retry.
            final String previousOrganization = getRepositoryManager().get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
            if (previousOrganization == null) {
                getRepositoryManager().set(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, session.getLogonOrgId());
            } else if (!previousOrganization.equals(session.getLogonOrgId())) {
                final LoginResult result = oaxSdk.cms().communityAddon().setLogonOrganization(previousOrganization).sync();
                // Fall back to the session's organization if switching the organization failed
                if (result == null || !result.isSuccess()) {
                    getRepositoryManager().set(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, session.getLogonOrgId());
                }
            }
        }

        boolean isImageSyncWithMobileDataAllowed = getRepositoryManager().get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA);

        getRepositoryManager().getSyncLogger().d(getClass().getSimpleName(),
                "Starting sync for content of account: " + loginResult.getSession().getUsername());

        final List<Repository<?>> repositories = getRepositoryManager().getRepositoriesByType(getQueriedRepositories());
        final SyncTrigger syncTrigger = getSyncTrigger();
        getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(), getClass().getName() + ": "
                + "Performing new Sync. " + "Trigger: " + syncTrigger.mRawValue + ", "
                + "ForcedSync: " + syncTrigger.isForcedSync());

        SyncError syncError = null;
        SyncError finishError = null;

        for (final Repository repository : repositories) {
            getRepositoryManager().getSyncLogger().d(getClass().getSimpleName(), "Syncing " + repository.getType() + " ...");

            notifyRepositoryStart(repository, null);

            // Once cancelled, each remaining repository still gets start and finish notifications
            // and is marked done, but reports SYNC_CANCELLED without syncing. After NETWORK_ERROR,
            // syncError stays NETWORK_ERROR, so every later repository is skipped and reported
            // with that error too.
            if (Thread.interrupted() || isCancelled()) {
                syncError = SyncError.SYNC_CANCELLED;
            } else if (syncError != SyncError.NETWORK_ERROR) {
                synchronized (getLock()) {
                    mCurrentRepository = repository;
                }

                // Image sync is allowed when the mobile-data setting permits it or Wi-Fi is
                // available at the moment this repository starts.
                syncError =
                        repository.sync(
                                syncTrigger,
                                isImageSyncWithMobileDataAllowed || ConnectivityUtils.isWifiAvailable(getContext()));
            }

            // Marked done even on error or skip, so the completeness check below counts reached
            // repositories, not successful ones.
            addToDoneRepositories(repository.getType());

            if (syncError != null) {
                getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(), getClass().getName() + ": "
                        + "Sync-Error while syncing " + repository.getType() + ": " + syncError.name());
                notifyRepositoryFinish(repository, syncError);
                // A repository that declines to start (START_ABORTED) is skipped, not failed.
                if (syncError != SyncError.START_ABORTED) {
                    // finishError keeps the latest non-START_ABORTED error. For example, A returns
                    // NETWORK_ERROR and B is then skipped with NETWORK_ERROR, so the pass finishes
                    // with NETWORK_ERROR.
                    finishError = syncError;
                }
                continue;
            }

            getRepositoryManager().getSyncLogger().d(getClass().getSimpleName(), "Synced " + repository.getType() + " ...");
            notifyRepositoryFinish(repository, null);
        }

        // Set a "complete sync" timestamp if no errors occurred and all repositories have been queried
        if (finishError == null && SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority).equals(getDoneRepositories())) {
            updateLastCompleteSyncTimestamp();
        }

        synchronized (getLock()) {
            mCurrentRepository = null;
        }

        // A null error reports the pass as successful.
        notifyFinish(finishError);
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        super.onSyncCanceled(thread);

        // Finish is reported before the running repository is stopped; onPerformSync may later
        // report its own finish as well.
        notifyFinish(SyncError.SYNC_CANCELLED);

        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(),
                        getClass().getName() + ": SYNC CANCELLED " + mCurrentRepository.getType());

                // Clearing after cancelSync means a second cancel callback does not cancel the
                // same repository again.
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }
    }

    @Override
    public void onSyncCanceled() {
        // Same steps as the Thread variant; only the log text differs.
        super.onSyncCanceled();

        notifyFinish(SyncError.SYNC_CANCELLED);

        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                getRepositoryManager().getSyncLogger().e(getClass().getSimpleName(),
                        "SYNC CANCELLED " + mCurrentRepository.getType());

                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }
    }

}
