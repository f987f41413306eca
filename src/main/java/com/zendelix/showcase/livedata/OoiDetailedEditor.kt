/*
 * Wraps one OoiDetailed object in a live value that can be edited and then created, updated or
 * deleted through a repository. update loads the object by id from the local repository, falls
 * back to a foreign-content repository when DMS is enabled and the local one gives no request, or
 * makes a new item when there is no id. Edits, images and author metadata are applied through
 * builder transforms and set as a temporary value. saveChanges picks create, update or delete from
 * ooiId and the current value and chains any pending images. The SaveHelper listener then updates
 * ooiId and the value and runs the callbacks queued while the save was running.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.annotation.CallSuper
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.safeBuilder
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * Base class for an editable live data for an [OoiDetailed] type.
 */
abstract class OoiDetailedEditor<T : OoiDetailed>(
    application: Application,
    private val repository: Repository<T>,
    private val foreignRepository: ForeignContentRepository<T>?,
    ooiId: String?,
    private val initialArgs: Bundle?,
    intentFilters: Array<IntentFilter>?
) : SavedValueLiveData<T>(application, intentFilters) {

    /** The form for an object of a repository without foreign content, e.g. the user profile. */
    constructor(
        application: Application,
        repository: Repository<T>,
        localId: String?,
        vararg extraIntentFilters: IntentFilter
    ) : this(application, repository, null, localId, null, arrayOf(*extraIntentFilters))

    /**
     * Set when a create, update or delete request starts and cleared after success or failure;
     * while it is true, further saveChanges calls only queue their callback.
     */
    private var saving = false
    /**
     * Null means the object does not exist yet, so a save creates it; it is set from the saved
     * object's id after a create or update and cleared after a delete or detach.
     */
    var ooiId: String? = ooiId
        private set
    /**
     * Read when a new object is saved; when true, the create waits for the user profile so
     * applyMeta can fill in author, source and permissions.
     */
    protected open val loadUserFirst: Boolean
        get() = shouldLoadUser()

    /** Whether the user is loaded before a new object is created, to fill in its author. */
    protected open fun shouldLoadUser(): Boolean = true
    /**
     * Holds the callbacks of the running save and of calls made during it; the save listener
     * drains them on success or failure, and discardChanges runs and clears them.
     */
    val pendingCallbacks: Queue<() -> Unit> = LinkedList()

    /**
     * Switches to the foreign-content repository in update when the local one gives no load
     * request; saves and canSave go through whichever repository is active.
     */
    protected var activeRepository: Repository<T> = repository
        private set

    val activeRepositoryType: Repository.Type
        get() = activeRepository.type

    /**
     * The foreign repository is passed separately and is only switched to when the local load
     * gives nothing, so the primary repository must be a plain one.
     */
    init {
        if (repository is ForeignContentRepository<*>) {
            throw IllegalArgumentException("repository must not be a ForeignContentRepository")
        }
    }

    /**
     * Applies the changes to a builder of the object; each editor overrides one of applyChanges,
     * applyEdits and transformData.
     */
    protected open fun applyChanges(
        detailed: T,
        changes: (OoiDetailedBuilder<*, *>) -> Unit
    ): T = applyEdits(detailed, changes)

    protected open fun applyEdits(data: T, block: (OoiDetailedBuilder<*, *>) -> Unit): T = transformData(data, block)

    protected open fun transformData(data: T, block: (OoiDetailedBuilder<*, *>) -> Unit): T = applyChanges(data, block)

    /** Whether the foreign object was already made editable here, i.e. a value was loaded. */
    private fun isEditPrepared(): Boolean = hasLiveValue

    /** Whether a save is running. */
    fun isSaving(): Boolean = saving

    /** Sets the edited object (null deletes it on save), keeping the saved one for discarding. */
    fun applyDetailed(detailed: T?) = setTemporaryValue(detailed)

    /**
     * Unlike the protected builder transform of the same name, this overload only sets the
     * temporary value.
     */
    fun applyChanges(detailed: T?) = applyDetailed(detailed)

    /** The edited object; setting it is [applyDetailed]. */
    var edited: T?
        get() = value
        set(detailed) = applyDetailed(detailed)

    fun update(detailed: T?) = applyDetailed(detailed)

    /**
     * With ooiId cleared, a later save with a non-null value takes the create branch.
     */
    fun detach() {
        discardSaved()
        this.ooiId = null
    }

    override fun update() {
        val ooiId = this.ooiId

        // A null request from the local load means the object is not there, so the foreign path is
        // taken.
        if (ooiId != null) {
            repository.load(ooiId)?.async { value = it }
                ?: run {
                    // The foreign path needs both the DMS flag and a foreign repository; otherwise
                    // the value becomes null.
                    if (application.resources.getBoolean(R.bool.dms__enabled) && foreignRepository != null) {
                        activeRepository = foreignRepository

                        // Before any value was loaded, the foreign object is first prepared for
                        // editing; later refreshes load it plainly and post null when no request
                        // is given.
                        if (!isEditPrepared()) {
                            foreignRepository.prepareEdit(ooiId).async { postValue(it) }
                        } else {
                            foreignRepository.load(ooiId)
                                ?.async { postValue(it) }
                                ?: run { postValue(null) }
                        }
                    } else {
                        postValue(null)
                    }
                }
        } else if (!hasSavedValue()) {
            postValue(repository.newItem(initialArgs))
        } else {
            postValue(value)
        }
    }

    open fun save() {
        saveChanges(callback = null)
    }

    open fun saveChanges(
        sync: Boolean = true,
        keepValue: Boolean = false,
        callback: (() -> Unit)?
    ) {
        // A second save during a running one starts no request; its callback is queued and runs
        // with the first save's outcome.
        if (saving) {
            if (callback != null) {
                pendingCallbacks.add(callback)
            }

            return
        }

        // If canSave is false, the method returns before anything is queued, so the callback is
        // never called.
        if (!canSave()) {
            return
        }

        val value = value

        // No id with a value creates; an id with a saved value and a value updates; an id with a
        // saved value and a null value deletes previousValue. For example, applyDetailed(null) on
        // such an object leads to the delete branch.
        when {
            ooiId == null && value != null -> {
                saving = true

                if (callback != null) {
                    pendingCallbacks.add(callback)
                }

                // The user is fetched once, so applyMeta can fill in missing meta before the
                // create request is built.
                if (loadUserFirst) {
                    UserProfileLiveData.getInstance(application).observeOnce { user ->
                        val updatedValue = applyMeta(value, user)

                        SaveHelper.chain(activeRepository.create(updatedValue), application, activeRepository.type, imagesToSave)
                            .async(SaveHelper.createSaveListener(this, sync, deleted = false))
                    }
                } else {
                    SaveHelper.chain(activeRepository.create(value), application, activeRepository.type, imagesToSave)
                        .async(SaveHelper.createSaveListener(this, sync, deleted = false))
                }
            }
            hasSavedValue() && ooiId != null && value != null -> {
                saving = true

                if (callback != null) {
                    pendingCallbacks.add(callback)
                }
                // A keepValue of true passes updateValue false, so the listener keeps the edited
                // value instead of replacing it with the saved object.
                SaveHelper.chain(activeRepository.update(value), application, activeRepository.type, imagesToSave)
                    .async(SaveHelper.createSaveListener(this, sync, !keepValue, false))
            }
            hasSavedValue() && ooiId != null && value == null -> {
                saving = true

                if (callback != null) {
                    pendingCallbacks.add(callback)
                }

                // The delete uploads no images, and its result is paired with only the active
                // repository type for syncing.
                activeRepository.delete(previousValue)
                    .transformOptional { Pair(it, listOf(activeRepository.type)) }
                    .async(SaveHelper.createSaveListener(this, sync, deleted = true))
            }
            else -> { // nothing to save
            }
        }
    }

    /** Checks if the active repository provides a request for the pending create, update or delete */
    open fun canSave(): Boolean {
        // Uses the same three cases as saveChanges; a null request from the repository counts as
        // not savable, and every other state is not savable either.
        return when {
            ooiId == null && value != null -> {
                activeRepository.create(value!!) != null
            }
            hasSavedValue() && ooiId != null && value != null -> {
                activeRepository.update(value!!) != null
            }
            hasSavedValue() && ooiId != null && value == null -> {
                activeRepository.delete(previousValue) != null
            }
            else -> false
        }
    }

    /**
     * Runs and clears the queued callbacks before the base class resets the values; the save
     * listener empties the queue first, so its callbacks run only after ooiId and value are
     * updated.
     */
    @CallSuper
    override fun discardChanges() {
        saving = false
        pendingCallbacks.forEach { it() }
        pendingCallbacks.clear()

        super.discardChanges()
    }

    /**
     * Returns data unchanged when there is no user, or when author and source are set and
     * permissions are either not required (DMS off) or already present; otherwise the meta is
     * merged through applyChanges.
     */
    protected open fun applyMeta(data: T, user: User?): T {
        if (user == null) return data

        if (data.meta != null
            && data.meta.author != null
            && data.meta.source != null
            && (!application.resources.getBoolean(R.bool.dms__enabled)
                    || data.meta.permissions?.isNotEmpty() == true)
        ) {
            return data
        }

        return applyChanges(data) { builder ->
            val newMeta = mergeMeta(data.type, data.meta, user)

            builder.meta(newMeta)
        }
    }

    /**
     * Holds the images added during editing, which SaveHelper.chain saves after the object's own
     * request; mutableSetOf keeps insertion order.
     */
    private val imagesToSave = mutableSetOf<Image>()

    /**
     * Returns false when no value is loaded; an image carrying the primary relation also becomes
     * the object's primary image.
     */
    fun addImage(image: Image): Boolean {
        val value = value ?: return false

        val updatedValue = applyChanges(value) { builder ->
            builder.addImage(image, true)

            if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                builder.primaryImage(image as IdObject)
            }
        }

        // remove and add to allow the image to be pushed to the end
        imagesToSave.remove(image)
        imagesToSave.add(image)

        setTemporaryValue(updatedValue)

        return true
    }

    /** Add image with gallery relation, set as primary if the ooi has no primary image set */
    fun addGalleryImage(image: Image): Boolean {
        val value = value ?: return false

        // The first gallery image of an object without a primary image also gets the primary
        // relation.
        val preliminaryImage = if (value.primaryImage == null) {
            image.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY)
                .addRelation(ImageSnippet.Relation.IS_GALLERY)
                .build()
        } else {
            image.newBuilder().addRelation(ImageSnippet.Relation.IS_GALLERY).build()
        }

        // add preliminary image
        addImage(preliminaryImage)

        // load user for attribution
        UserProfileLiveData.getInstance(application).observeOnce {
            // Once the profile arrives, the image is added again with author, source and
            // permissions merged from the user and from the image's own meta.
            val newImage = preliminaryImage.newBuilder()
                .meta(mergeMeta(image.type, image.meta, it))
                .build()

            addImage(newImage)
        }

        return true
    }

    /**
     * Returns false without a value; the image also leaves the pending set, and the primary image
     * is cleared when this image is marked primary or equals the current primary image.
     */
    fun removeImage(image: Image): Boolean {
        val value = value ?: return false

        val updatedValue = applyChanges(value) { builder ->
            builder.removeImage(image)
            imagesToSave.remove(image)

            if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY) || value.primaryImage == image) {
                builder.primaryImage(null)
            }
        }

        setTemporaryValue(updatedValue)

        return true
    }

    /** Whether a save would write something, as [canSave]. */
    fun hasPendingChanges(): Boolean = canSave()

    /** Whether there are edits not saved yet. */
    fun hasChanges(): Boolean = isModified

    /** Whether the image was added here and waits to be saved. */
    fun hasImage(image: Image): Boolean = imagesToSave.contains(image)

    /** Whether the image belongs to the object and is not waiting to be saved. */
    fun isImageSaved(image: Image): Boolean = !imagesToSave.contains(image) && value?.images?.contains(image) == true

    fun imageFromUri(uri: String): Image? = createImageFromUri(uri)

    /**
     * Only an object that already has an id gets an image, built by the images repository from a
     * bundle holding the uri; otherwise the result is null.
     */
    fun createImageFromUri(uri: String): Image? {
        val value = value
        var imageToSave: Image? = null
        if (value?.id != null) {
            val image = RepositoryManager.instance(application).images
            val args = Bundle()
            args.putString("image_uri", uri)

            imageToSave = image.newItem(args)
        }
        return imageToSave
    }

    /**
     * Keeps the existing author and source and fills in missing ones from the user; a built author
     * takes the user's id, title and primary image id in the published state.
     */
    private fun mergeMeta(type: OoiType, meta: Meta?, user: User): Meta {
        val (author, source) = (meta?.author ?: Author.builder()
            .id(user.id)
            .workflow(Meta.WorkflowState.PUBLISHED)
            .profileImageId(user.primaryImage?.id)
            .name(user.title)
            .build()) to
                (meta?.source ?: user.meta?.source)

        // Meta permissions are kept when DMS is off or when they are non-empty; otherwise the
        // user's permission entry for this object type is used. Each raw value loses a trailing Of
        // before Permission.from, so XOf is looked up as X, and unmapped values are dropped.
        val permissions = if (!application.resources.getBoolean(R.bool.dms__enabled) || meta?.permissions?.isNotEmpty() == true) {
            meta?.permissions
        } else {
            user.permissions?.content?.firstOrNull { it.type == type }?.permissions?.map {
                Permission.from(it.mRawValue.removeSuffix("Of"))
            }?.filterNotNull()?.toSet()
        }

        return meta.safeBuilder()
            .author(author)
            .source(source)
            .permissions(permissions)
            .build()
    }

    /**
     * Builds the request chains and result listeners used by saveChanges.
     */
    companion object SaveHelper {
        /**
         * Runs the object request first, then creates or updates the pending images; the result is
         * [type, IMAGES] when the image request reports true and [type] otherwise.
         */
        private fun <T : OoiDetailed> chain(
            request: BaseRequest<T>,
            application: Application,
            type: Repository.Type,
            images: Collection<Image>
        ): BaseRequest<Pair<T, List<Repository.Type>>> {
            return request.chain { detailed ->
                val imagesRequest = RepositoryManager.instance(application).images.createOrUpdateImages(images)
                imagesRequest.transformOptional { created ->
                    Pair<T, List<Repository.Type>>(
                        detailed,
                        if (created == true) listOf(type, Repository.Type.IMAGES) else listOf(type)
                    )
                }
            }
        }

        /**
         * Holds the editor weakly, so a pending request does not keep it alive; on success the
         * sync is still requested even if the editor is gone.
         */
        private fun <T : OoiDetailed> createSaveListener(
            editor: OoiDetailedEditor<T>,
            sync: Boolean,
            updateValue: Boolean = true,
            deleted: Boolean
        ): (Pair<T?, List<Repository.Type>>?) -> Unit {
            val application = editor.application
            val weakReference = WeakReference(editor)

            return {
                val detailed = it?.first

                // Success needs both a result and a saved object; a null for either counts as
                // failure.
                if (it != null && detailed != null) {
                    weakReference.get()?.apply {
                        // The callbacks are copied and cleared before discardChanges so they do
                        // not run there, and they run only after ooiId and value reflect the save.
                        val callbacks = pendingCallbacks.toList()
                        pendingCallbacks.clear()
                        discardChanges()

                        if (deleted) {
                            ooiId = null

                            if (updateValue) {
                                value = null
                            }
                        } else {
                            ooiId = detailed.id

                            if (updateValue) {
                                value = detailed
                            }
                        }

                        callbacks.forEach { callback -> callback() }
                    }

                    if (sync) {
                        RepositoryManager.instance(application).requestSync(it.second)
                    }
                } else {
                    // On failure the edited value stays and the saving flag is cleared so a retry
                    // can start; the queued callbacks still run.
                    weakReference.get()?.apply {
                        saving = false
                        val callbacks = pendingCallbacks.toList()
                        pendingCallbacks.clear()
                        callbacks.forEach { callback -> callback() }
                    }
                }
            }
        }
    }

}
