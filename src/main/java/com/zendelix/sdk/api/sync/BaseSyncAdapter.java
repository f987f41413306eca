/*
 * Keeps the state of one sync run and broadcasts its progress as intents to receivers in this
 * app's own package. All mutable state sits behind a single lock: the authority, the repository
 * manager, the queried and done repository types, the last complete sync timestamp, the cancel
 * flag and the trigger. onPerformSync resets and reloads this state at the start of each run.
 * Subclasses then call the notify methods and addToDoneRepositories as work proceeds. The cancel
 * callbacks set a flag that stops every later broadcast except the cancellation finish.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.zendelix.sdk.api.sync.Repository.Type;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class for sync adapter implementations.
 */
abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter {

    // Broadcast actions send out during sync
    public static final String ACTION_SYNC_STARTED = "com.zendelix.sdk.api.sync.ACTION_SYNC_STARTED";
    public static final String ACTION_SYNC_FINISHED = "com.zendelix.sdk.api.sync.ACTION_SYNC_FINISHED";
    public static final String ACTION_REPOSITORY_SYNC_STARTED = "com.zendelix.sdk.api.sync.ACTION_REPOSITORY_SYNC_STARTED";
    public static final String ACTION_REPOSITORY_SYNC_FINISHED = "com.zendelix.sdk.api.sync.ACTION_REPOSITORY_SYNC_FINISHED";

    // Possible extras from and to the sync adapter
    public static final String EXTRA_SYNC_AUTHORITY = "sync_authority";
    public static final String EXTRA_SYNC_TRIGGER = "sync_trigger";
    public static final String EXTRA_REPOSITORY_TYPE = "repository_type";
    public static final String EXTRA_QUERIED_REPOSITORY_TYPES = "queried_repository_types";
    public static final String EXTRA_DONE_REPOSITORY_TYPES = "done_repository_types";
    public static final String EXTRA_SYNC_ERROR = "sync_error";
    public static final String EXTRA_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync_timestamp";

    /**
     * The only monitor guarding the fields below. getLock exposes it so subclasses can update
     * related state atomically with these fields.
     */
    private final Object mLock = new Object();
    private String mAuthority;
    private RepositoryManager mRepositoryManager;
    private String mLastCompleteSyncTimestamp;

    /**
     * Types requested for the current run, in the order taken from the extras or the authority's
     * defaults. The list beside it collects the types finished so far. Both lists are cleared at
     * the start of each onPerformSync.
     */
    private List<Type> mQueriedRepositories = new ArrayList<>();
    private List<Type> mDoneRepositories = new ArrayList<>();
    private boolean mCancelled = false;
    private SyncTrigger mSyncTrigger = SyncTrigger.AUTOMATIC;

    public BaseSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public BaseSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    protected void notifyStart(SyncError error) {
        notify(ACTION_SYNC_STARTED, null, error);
    }

    protected void notifyRepositoryStart(Repository repository, SyncError error) {
        notify(ACTION_REPOSITORY_SYNC_STARTED, repository, error);
    }

    protected void notifyRepositoryFinish(Repository repository, SyncError error) {
        notify(ACTION_REPOSITORY_SYNC_FINISHED, repository, error);
    }

    protected void notifyFinish(SyncError error) {
        notify(ACTION_SYNC_FINISHED, null, error);
    }

    /**
     * Logs only the overall start and finish actions; repository-level actions are broadcast
     * without a log line.
     */
    private void notify(String action, Repository repository, SyncError error) {
        if (ACTION_SYNC_STARTED.equals(action) || ACTION_SYNC_FINISHED.equals(action)) {
            RepositoryManager.instance(getContext()).getSyncLogger().d(getClass().getSimpleName(),
                getClass().getName() + ": ACTION = " + action + ", syncError = " + error
            );
        }

        // Don't send any broadcasts if cancelled except the finish broadcast reporting the cancellation
        if (!isCancelled() || (ACTION_SYNC_FINISHED.equals(action) && error == SyncError.SYNC_CANCELLED)) {
            Intent intent = new Intent(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Setting the package limits delivery to receivers inside this application.
            intent.setPackage(getContext().getPackageName());
            Bundle extras = new Bundle();
            // The fields are read together under the lock so one broadcast never mixes values from
            // an onPerformSync reset running on another thread.
            synchronized (mLock) {
                extras.putString(EXTRA_SYNC_AUTHORITY, mAuthority);
                SyncAuthority.putRepositoryTypesToBundle(EXTRA_QUERIED_REPOSITORY_TYPES, extras, mQueriedRepositories);
                SyncAuthority.putRepositoryTypesToBundle(EXTRA_DONE_REPOSITORY_TYPES, extras, mDoneRepositories);
                extras.putString(EXTRA_LAST_COMPLETE_SYNC_TIMESTAMP, mLastCompleteSyncTimestamp);
            }
            // Overall start and finish pass a null repository, so those intents carry no
            // EXTRA_REPOSITORY_TYPE. EXTRA_SYNC_ERROR is likewise absent when there is no error.
            if (repository != null) {
                extras.putSerializable(EXTRA_REPOSITORY_TYPE, repository.getType());
            }
            if (error != null) {
                extras.putSerializable(EXTRA_SYNC_ERROR, error);
            }
            intent.putExtras(extras);
            getContext().sendBroadcast(intent);
        }
    }

    boolean isCancelled() {
        synchronized (mLock) {
            return mCancelled;
        }
    }

    RepositoryManager getRepositoryManager() {
        synchronized (mLock) {
            return mRepositoryManager;
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while the adapter keeps
     * appending.
     */
    List<Type> getQueriedRepositories() {
        synchronized (mLock) {
            return new ArrayList<>(mQueriedRepositories);
        }
    }

    List<Type> getDoneRepositories() {
        synchronized (mLock) {
            return new ArrayList<>(mDoneRepositories);
        }
    }

    public SyncTrigger getSyncTrigger() {
        synchronized (mLock) {
            return mSyncTrigger;
        }
    }

    /**
     * Does nothing before the first onPerformSync has set the manager and authority. Otherwise it
     * stores a fresh ISO 8601 timestamp both in memory and per authority, so later broadcasts in
     * this run carry it.
     */
    void updateLastCompleteSyncTimestamp() {
        synchronized (mLock) {
            if (mRepositoryManager != null && mAuthority != null) {
                mLastCompleteSyncTimestamp = TimestampUtils.iso8601Timestamp();
                mRepositoryManager.storeLastCompleteSyncTimestamp(mAuthority, mLastCompleteSyncTimestamp);
            }
        }
    }

    void addToDoneRepositories(Collection<Type> types) {
        synchronized (mLock) {
            mDoneRepositories.addAll(types);
        }
    }

    protected void addToDoneRepositories(Type type) {
        addToDoneRepositories(CollectionUtils.wrap(type));
    }

    Object getLock() {
        return mLock;
    }

    /**
     * Only prepares state; the actual work belongs to subclasses. The notify methods read the
     * authority and lists set here, so this reset has to happen before any notification.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        synchronized (mLock) {
            // The adapter instance is reused across runs, so a cancel from the previous run must
            // not carry over.
            mCancelled = false;
            mAuthority = authority;

            mRepositoryManager = RepositoryManager.instance(getContext());
            mLastCompleteSyncTimestamp = mRepositoryManager.loadLastCompleteSyncTimestamp(mAuthority);

            mQueriedRepositories.clear();
            mDoneRepositories.clear();

            // Explicit types in the extras replace the authority's default ordered list rather
            // than adding to it.
            if (extras.containsKey(EXTRA_QUERIED_REPOSITORY_TYPES)) {
                mQueriedRepositories.addAll(SyncAuthority.getRepositoryTypesFromBundle(EXTRA_QUERIED_REPOSITORY_TYPES, extras));
            } else {
                mQueriedRepositories.addAll(SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority));
            }

            // A missing or unreadable trigger extra falls back to AUTOMATIC.
            mSyncTrigger = SyncTrigger.from(extras, EXTRA_SYNC_TRIGGER, SyncTrigger.AUTOMATIC);
        }
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        // The superclass handles the running sync thread first. The flag set afterwards is what
        // notify and subclasses check through isCancelled.
        super.onSyncCanceled(thread);

        synchronized (mLock) {
            mCancelled = true;
        }
    }

    @Override
    public void onSyncCanceled() {
        // Same effect as the thread-specific overload; both variants are covered so cancellation
        // is recorded whichever one the framework calls.
        super.onSyncCanceled();

        synchronized (mLock) {
            mCancelled = true;
        }
    }

}
