/*
 * Edits a track. The repository comes from the overridable loadTrack, and each edit copies the
 * current track into a builder, runs the caller's block and writes the rebuilt track back. A user
 * profile store is created on first request, then saved and released when the view model is
 * cleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.isSyncAllowed
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.framework.extensions.setSyncAllowed
import com.zendelix.showcase.framework.extensions.toMetrics
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.livedata.TrackDetailLoader
import com.zendelix.showcase.livedata.UserProfileLiveData

open class BaseTrackViewModel(
    application: Application
) : EditOoiViewModel<Track, Track.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        savedState: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<Track> {
        // Delegates so that subclasses override loadTrack instead of this method; the saved state
        // is passed along, but the default loader does not use it.
        return loadTrack(application, ooiId, initialArgs, savedState)
    }

    /** Creates the track's editor; the crop screen hooks in here to see the loaded track. */
    protected open fun loadTrack(application: Application, id: String?, args: Bundle?, savedState: Bundle?): OoiDetailedEditor<Track> {
        return TrackDetailLoader(application, id, args)
    }

    protected fun trackData(): LiveData<Track> = repositoryLiveData

    protected fun mutableTrackData(): MutableLiveData<Track> = repositoryLiveData

    /**
     * Takes one value from the repository through observeForeverOnce; if that value is null, the
     * block never runs and the edit is dropped.
     */
    override fun update(block: Track.Builder.(Track) -> Unit) {
        return observeForeverOnce(repositoryLiveData) {
            val ooi = it ?: return@observeForeverOnce
            val builder = ooi.newBuilder()
            block(builder, ooi)
            repositoryLiveData.update(builder.build())
        }
    }

    /**
     * Returns a copy with sync allowed when the track does not allow sync yet, and null when it
     * already does.
     */
    override fun toVerbose(current: Track): Track? {
        if (!current.isSyncAllowed()) {
            val builder = current.newBuilder()
            return builder.setSyncAllowed(true).build()
        }

        return null
    }

    private var userStore: UserProfileLiveData? = null

    /**
     * Creates and registers the shared profile store on the first call and returns the same store
     * afterwards; updateUser and refresh do nothing until this has been called.
     */
    fun applyDetailedUpdate(): LiveData<User> {
        return userStore
            ?: UserProfileLiveData.getInstance(getApplication()).also {
                it.register()
                userStore = it
            }
    }

    /**
     * Pending profile edits are saved before unregistering, so changes made through updateUser
     * outlive the view model.
     */
    override fun onCleared() {
        super.onCleared()
        if (userStore?.hasChanges() == true) {
            userStore?.save()
        }
        userStore?.unregister()
    }

    // region: Methods accessing user liveData

    fun updateUser(updatedData: User) {
        userStore?.update(updatedData)
    }

    fun refresh() {
        userStore?.saveChanges(true) { }
    }

    // endregion

    fun recalculateMetrics(): Boolean {
        // Returns false without editing when no track is loaded, the path has no original, or
        // metrics cannot be derived. The path is rebuilt from the original's meta and segments,
        // and the new metrics keep the current speed.
        val track = data.value ?: return false

        val original = track.path.getOriginal() ?: return false
        val path = track.path.newBuilder()
            .meta(original.meta)
            .segments(original.segments)
            .original(original).build()
        val metrics = path.toMetrics()?.newBuilder()?.speed(track.metrics.speed)?.build()
            ?: return false

        update { builder, _ ->
            builder.point(path.point)
            builder.path(path)
            builder.bbox(path.bbox)
            builder.metrics(metrics)
        }

        return true
    }

}
