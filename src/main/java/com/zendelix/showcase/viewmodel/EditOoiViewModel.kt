package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.livedata.SingleLiveEvent

/** The navigation events under the name the track screens close with. */
typealias CloseAction = EditOoiViewModel.NavigationEvent

/**
 * Base class for "Edit OOI" [ViewModel]s.
 *
 * @param T the OOI type
 * @param V the `OoiDetailedBuilder` for the OOI type
 */
abstract class EditOoiViewModel<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) : AndroidViewModel(application) {

    /**
     * Events are delivered once through a SingleLiveEvent, so a re-subscribing view does not
     * repeat a navigation.
     */
    enum class NavigationEvent {
        CLOSE_SAVED,
        CLOSE_DELETED,
        CUSTOM_ACTION,
        EDIT_GEOMETRY,
        PREVIEW
    }

    private val navigationEvents = SingleLiveEvent<NavigationEvent>()
    protected lateinit var repositoryLiveData: OoiDetailedEditor<T>

    /** An edit in the form with the builder and the current value as two parameters. */
    fun interface Edit<V, T> {
        fun apply(builder: V, data: T)
    }

    val data: LiveData<T>
        @JvmName("data") get() = repositoryLiveData

    fun getData(): LiveData<T> = repositoryLiveData

    fun hasPendingChanges(): Boolean {
        return repositoryLiveData.canSave()
    }

    /**
     * Requires an ID, no save in flight and a valid current value; a value not yet loaded counts
     * as not saveable.
     */
    fun isSaveable(): Boolean {
        return repositoryLiveData.ooiId != null
            && repositoryLiveData.isSaving().not()
            && repositoryLiveData.value?.isValid() == true
    }

    /** Loads the edited object again. */
    fun reload() {
        repositoryLiveData.update()
    }

    fun isDirty(): Boolean {
        return repositoryLiveData.hasLiveValue()
    }

    /**
     * Initializes the view-model; calls after the first one have no effect.
     */
    fun initialize(ooiId: String?, args: Bundle?) {
        // Guards against rebuilding and re-registering the editor when the view is recreated with
        // the same view-model.
        if (this::repositoryLiveData.isInitialized) return

        val initialArgs = args?.getBundle(KEY_INITIAL_ARGS)
        repositoryLiveData = createRepository(getApplication(), ooiId, args, initialArgs)
        repositoryLiveData.register()
    }

    fun getNavigationLiveData(): LiveData<NavigationEvent> = navigationEvents

    val navigationLiveData: LiveData<NavigationEvent>
        @JvmName("navigationLiveData") get() = navigationEvents

    /**
     * Edits the content of the underlying OOI.
     */
    open fun edit(block: (builder: V, data: T) -> Unit): Unit = applyEdits(block)

    /**
     * The same edit under the other names the view models implement it by; each view model
     * overrides one of edit, applyEdits and update.
     */
    open fun applyEdits(block: (builder: V, data: T) -> Unit): Unit = update(block)

    /** Edits the OOI with the builder as receiver and the current value as parameter. */
    open fun update(block: V.(T) -> Unit): Unit = edit(block)

    fun update(block: Edit<V, T>): Unit = update(block::apply)

    private fun applyDetailedUpdate() {
        val currentData = repositoryLiveData.value
        if (currentData != null) {
            val updatedData = prepareDetailed(currentData)
            if (updatedData != null) {
                repositoryLiveData.applyDetailed(updatedData)
            }
        }
    }

    /**
     * Override this method to apply last-moment changes to the new, enhanced OOI.
     */
    protected open fun prepareDetailed(current: T): T? {
        return toVerbose(current)
    }

    /** The same last-moment change, under the name the editors override. */
    protected open fun toVerbose(current: T): T? {
        return null
    }

    override fun onCleared() {
        super.onCleared()
        // Assumes initialize ran; clearing an uninitialized instance throws on the lateinit
        // property.
        repositoryLiveData.unregister()
    }

    open fun discardChanges() {
        repositoryLiveData.discardChanges()
    }

    fun deleteOoi() {
        // Baskets whose ID parses as a system basket ID are refused here, before any removal is
        // applied.
        if (repositoryLiveData.activeRepositoryType == Repository.Type.BASKETS
            && BasketId.asBasketId(repositoryLiveData.ooiId) != null
        ) {
            DebugLog.logError("EditOoiViewModel", "Fatal, invalid code path, system baskets must not be deleted")
            return
        }

        // Remove the deleted OOI from the recently viewed basket
        val basketsRepository = RepositoryManager.instance(getApplication()).getBaskets()
        val basketId = BasketId.RECENTLY_VIEWED.localId
        // Only a confirmed true containment triggers removal; a null answer is treated as not
        // contained.
        if (basketsRepository.isContainedIn(basketId, repositoryLiveData.ooiId) == true) {
            basketsRepository
                .updateItems(basketId, BasketOp.REMOVE, repositoryLiveData.ooiId)
                .async(null)
        }

        // Trigger removal
        repositoryLiveData.applyDetailed(null)

        // Navigation waits for the save callback so the screen closes only after the deletion is
        // persisted.
        if (hasPendingChanges()) {
            repositoryLiveData.saveChanges {
                navigationEvents.value = NavigationEvent.CLOSE_DELETED
            }
        } else {
            navigationEvents.value = NavigationEvent.CLOSE_DELETED
        }
    }

    fun saveAndNavigate(navigationEvent: NavigationEvent, closeOnceSaved: Boolean? = null) {
        // Last-moment changes from prepareDetailed are applied first so they count as pending
        // changes and get saved.
        applyDetailedUpdate()

        // Unless given explicitly, closing after save is implied only by CLOSE_SAVED.
        val shouldCloseAfterSave =
            (closeOnceSaved ?: (navigationEvent == NavigationEvent.CLOSE_SAVED))

        if (hasPendingChanges()) {
            repositoryLiveData.saveChanges(shouldCloseAfterSave) {
                navigationEvents.value = navigationEvent
            }
        } else {
            // With nothing to save, a sync is still requested when closing so earlier local edits
            // reach the server.
            if (shouldCloseAfterSave) {
                RepositoryManager.instance(getApplication())
                    .requestSync(repositoryLiveData.activeRepositoryType)
            }

            navigationEvents.value = navigationEvent
        }
    }

    /** Saves and then closes, as [saveAndNavigate] does with the given event. */
    fun close(action: CloseAction) = saveAndNavigate(action)

    fun addImage(image: Image) {
        // Image operations wait for the first value so they apply to loaded data.
        repositoryLiveData.observeForeverOnce {
            repositoryLiveData.addImage(image)
        }
    }

    fun removeImage(image: Image) {
        repositoryLiveData.observeForeverOnce { repositoryLiveData.removeImage(image) }
    }

    fun replaceImage(image: Image) {
        repositoryLiveData.observeForeverOnce { repositoryLiveData.removeImage(image) }
    }

    fun fetchImageByUri(uri: String, callback: (image: Image?) -> Unit) {
        repositoryLiveData.observeForeverOnce {
            callback(repositoryLiveData.createImageFromUri(uri))
        }
    }

    /**
     * Instantiates an [OoiDetailedEditor] implementation for the OOI.
     */
    protected open fun createRepository(
        application: Application,
        ooiId: String?,
        args: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<T> = createSource(application, ooiId, args, initialArgs)

    /** The same, under the name some view models implement; each overrides one of the two. */
    protected open fun createSource(
        application: Application,
        id: String?,
        bundle: Bundle?,
        args: Bundle?
    ): OoiDetailedEditor<T> = createRepository(application, id, bundle, args)

    companion object {
        const val KEY_INITIAL_ARGS = "initial_args"
    }
}
