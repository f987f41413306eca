/*
 * Runs a sync pass over the repositories queried for this adapter, reporting progress through
 * notifyStart, per-repository start and finish, and notifyFinish. Each pass first imports legacy
 * baskets and tours and deletes the legacy cache. It then aborts if no repositories were queried,
 * optionally logs device and configuration details, and syncs the repositories in list order. The
 * repository being synced is kept in a field under getLock(), so either onSyncCanceled overload
 * can cancel it from another thread.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.legacy.LegacyImporter;
import com.zendelix.sdk.api.util.MemoryUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.util.List;

public class AppSyncAdapter
    extends BaseSyncAdapter
{

    /**
     * Raw-typed field, written and read only inside synchronized (getLock()) blocks. It is null
     * when no repository sync is running or after a cancel.
     */
    private Repository mCurrentRepository;

    public AppSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    public AppSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
    {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {

        super.onPerformSync(account, extras, authority, provider, syncResult);
        // Clears any repository left from a previous pass, so a cancel arriving now does not reach
        // a stale repository.
        synchronized (getLock()) {
            mCurrentRepository = null;
        }

        // legacy app basket import; also deletes the old cache
        OAX oa = new OAX(getContext());
        // Runs before the empty-query check, so the legacy import and cache deletion happen even
        // when the pass is aborted right after.
        legacyImport(oa);

        // On this path notifyStart is never called; listeners only see notifyFinish with
        // START_ABORTED.
        if (getQueriedRepositories().isEmpty()) {
            /* no repositories to sync specified */
            notifyFinish(SyncError.START_ABORTED);
            getRepositoryManager().getSyncLogger()
                .e(getClass().getSimpleName(), "Sync failed: no repositories to sync specified");
            return;
        }

        notifyStart(null);

        List<Repository<?>> repositories = getRepositoryManager().getRepositoriesByType(getQueriedRepositories());
        SyncTrigger syncTrigger = getSyncTrigger();

        Logger syncLogger = getRepositoryManager().getSyncLogger();

        syncLogger.d(
            getClass().getSimpleName(),
            "Performing new Sync. Trigger: " + syncTrigger.mRawValue + ", ForcedSync: " + syncTrigger.isForcedSync());

        // Device details are only logged when sync logging is enabled
        if (syncLogger.isLogEnabled().invoke()) {
            // Any exception while gathering or logging these details is caught and written to the
            // Android log, so this optional logging does not stop the sync.
            try {
                String deviceInfo =
                    Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")";
                String apiLevel = String.valueOf(Build.VERSION.SDK_INT);
                String androidVersion = Build.VERSION.RELEASE;

                String buildVersionCode = "2585602 (3.7.27)";

                String packageName = getContext().getApplicationInfo().packageName;

                String totalMemorySize = MemoryUtils.getTotalInternalMemorySize(getContext());
                String availableMemorySize = MemoryUtils.getAvailableInternalMemorySize(getContext());

                String totalRAM = MemoryUtils.getTotalRAMSize(getContext());
                String availableRAM = MemoryUtils.getAvailableRAMSize(getContext());
                String RAMThreshold = MemoryUtils.getRAMThreshold(getContext());

                boolean isRAMLow = MemoryUtils.isRAMLow(getContext());
                int batteryLevel = MemoryUtils.batteryInfo(getContext());

                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                boolean isPowerSaveMode = pm.isPowerSaveMode();

                // 1. Memory Usage Data
                syncLogger.d(getClass().getSimpleName(), "Total Memory Size: " + totalMemorySize);
                syncLogger.d(getClass().getSimpleName(), "Available Memory Size: " + availableMemorySize);

                syncLogger.d(getClass().getSimpleName(), "Total RAM: " + totalRAM);
                syncLogger.d(getClass().getSimpleName(), "Available RAM: " + availableRAM);
                syncLogger.d(getClass().getSimpleName(), "RAM Threshold: " + RAMThreshold);

                syncLogger.d(getClass().getSimpleName(), "Is RAM Low: " + isRAMLow);
                syncLogger.d(getClass().getSimpleName(), "Battery Level: " + batteryLevel + "%");

                // 2. Basic System Data
                syncLogger.d(getClass().getSimpleName(), "Device: " + deviceInfo);
                syncLogger.d(getClass().getSimpleName(), "Android-Version: API-Level " + apiLevel + " (" + androidVersion + ")");
                syncLogger.d(getClass().getSimpleName(), "Power save mode activated: " + isPowerSaveMode);
                syncLogger.d(getClass().getSimpleName(), "Is bad network connection: " + ConnectivityUtils.isBadNetworkConnection(getContext()));
                syncLogger.d(getClass().getSimpleName(), "Is WIFI available: " + ConnectivityUtils.isWifiAvailable(getContext()));
                syncLogger.d(getClass().getSimpleName(), "Is network available: " + ConnectivityUtils.isNetworkAvailable(getContext()));

                syncLogger.d(getClass().getSimpleName(), "Build-Version: " + buildVersionCode);
                syncLogger.d(getClass().getSimpleName(), "Package-Name: " + packageName);

                // The shared configuration can be null, so the host and locale are logged only
                // when one is set.
                if (OA.getSharedConfiguration() != null) {
                    syncLogger.d(getClass().getSimpleName(), "API-Hostname: " + OA.getSharedConfiguration().getApiServer().getValue());
                    syncLogger.d(getClass().getSimpleName(), "Locale: " + OA.getSharedConfiguration().getLocale().toString());
                }

            } catch (Exception e) {
                Log.e(getClass().getName(), "Error while logging Memory and RAM Size", e);
            }
        }

        SyncError syncError = null;
        SyncError finishError = null;
        // syncError carries over between iterations. Once a repository returns NETWORK_ERROR, each
        // later repository skips its sync but is still marked done and finished with
        // NETWORK_ERROR.
        for (Repository t : repositories) {
            notifyRepositoryStart(t, null);

            // A cancelled repository is not synced but is still marked done and finished with
            // SYNC_CANCELLED. Thread.interrupted() clears the interrupt flag, so a later iteration
            // skips again only on a new interrupt or while isCancelled() returns true.
            if (Thread.interrupted() || isCancelled()) {
                syncError = SyncError.SYNC_CANCELLED;
            } else if (syncError != SyncError.NETWORK_ERROR) { // after a network error the remaining repositories are not synced
                // set the repository as current repository before the sync to be able to cancel it
                synchronized (getLock()) {
                    mCurrentRepository = t;
                }
                syncError = t.sync(syncTrigger, false);
            }

            // Skipped, cancelled and failed repositories are added alike, so the done list follows
            // the iterated list.
            addToDoneRepositories(t.getType());

            if (syncError != null) {
                t.getSyncLogger().e(
                    getClass().getSimpleName(),
                    getClass().getName() + ": Sync-Error while syncing " + t.getType() + ": " + syncError.name());
                notifyRepositoryFinish(t, syncError);
                // A repository that declines to start (START_ABORTED) is skipped, not failed.
                if (syncError != SyncError.START_ABORTED) {
                    // finishError keeps the latest error other than START_ABORTED. A pass where
                    // one repository fails and a later one succeeds therefore still finishes with
                    // the earlier error.
                    finishError = syncError;
                }
            } else {
                Log.d(getClass().getName(), "Synced " + t.getType() + " ...");
                notifyRepositoryFinish(t, null);
            }
        }

        // The complete sync time is only updated when no repository had an error and the done
        // types equal the default ordered types for this authority. The list comparison depends on
        // order.
        if ((finishError == null) && SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority).equals(getDoneRepositories())) {
            updateLastCompleteSyncTimestamp();
        }

        // Reports the error of the last repository that had one.
        notifyFinish(finishError);
    }

    @Override
    public void onSyncCanceled(Thread thread)
    {
        // Listeners are told about the cancel before the running repository is cancelled and
        // cleared under the lock; the parent's handling runs last.
        notifyFinish(SyncError.SYNC_CANCELLED);
        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }

        super.onSyncCanceled(thread);
    }

    @Override
    public void onSyncCanceled()
    {
        // Same order as the thread-specific overload: notify, cancel and clear the current
        // repository, then call the parent implementation.
        notifyFinish(SyncError.SYNC_CANCELLED);
        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }

        super.onSyncCanceled();
    }

    private void legacyImport(OAX oa)
    {
        // Baskets are imported first, then routing tours together with images; deleteLegacyCache
        // is called only after both imports have run.
        LegacyImporter legacyImporter = new LegacyImporter(oa);

        legacyImporter.importBaskets(getRepositoryManager().getBaskets());
        legacyImporter.importRoutingTours(getRepositoryManager().getTours(), getRepositoryManager().getImages());

        legacyImporter.deleteLegacyCache();
    }
}
