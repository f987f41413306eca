/*
 * Builds one newest-first list of the comments, conditions and tasks attached to a parent, and
 * separately creates a paged data source from a Bundle argument. `getRelated` decides which of
 * three repository-backed LiveData sources to create from the requested types, and gives each
 * skipped kind a LiveData that already holds an empty list. It merges them in a
 * `CompositeLiveData` that emits only once all three have a value. The merged LiveData is cached
 * with its parent id; a call for another parent unregisters the old one, and `onCleared`
 * unregisters the current one.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailedPager
import com.zendelix.showcase.livedata.PagedLiveData

class RelatedOoiViewModel2(application: Application) : IdentifiableListViewModel<OoiDetailed>(application) {

    // Related results
    // - comments + reviews + questions
    // - conditions
    // - tasks
    private var cachedResult: Pair<String, BroadcastLiveData<List<OoiDetailed>>>? = null

    /**
     * Null args, or args without a parcelable under "ooi_data_source", give false.
     */
    override fun hasDataSource(args: Bundle?): Boolean {
        return args?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }

    override fun createDataSource(args: Bundle?): PagedLiveData<OoiDetailed>? {
        // Returns null in the same case where `hasDataSource` returns false, so callers can check
        // first or handle null here.
        val ooiDataSource = args?.getParcelable<OoiDataSource>("ooi_data_source") ?: return null

        return OoiDetailedPager(getApplication(), 10, ooiDataSource)
    }

    /**
     * Only the parent id is compared, so a second call for the same parent with a different set of
     * types returns the first combined list unchanged.
     */
    fun getRelated(parentId: String, types: Set<RelatedQuery.Type>): LiveData<List<OoiDetailed>> {
        val currentCache = cachedResult
        if (currentCache != null && currentCache.first == parentId) {
            return currentCache.second
        }

        /*
        Unregister previous cached result.
         */
        currentCache?.second?.unregister()

        // Copying keeps the caller's set unmodified. An empty set stands for every type, so
        // `getRelated(id, emptySet())` loads comments, conditions and tasks.
        val filteredTypes = types.toMutableSet()
        if (filteredTypes.isEmpty()) {
            filteredTypes.addAll(RelatedQuery.Type.values())
        }

        val relatedComments: LiveData<List<Comment>>
        // COMMUNITY_IMAGES also selects the comments source, so requesting only that type still
        // loads comments.
        if (filteredTypes.contains(RelatedQuery.Type.COMMENTS) ||
            filteredTypes.contains(RelatedQuery.Type.REVIEWS) ||
            filteredTypes.contains(RelatedQuery.Type.QUESTIONS) ||
            filteredTypes.contains(RelatedQuery.Type.COMMUNITY_IMAGES)
        ) {
            // A label filter applies only when exactly one of REVIEWS or QUESTIONS is requested.
            // For example, {REVIEWS} gives `Label.REVIEW`, but {REVIEWS, QUESTIONS} or {COMMENTS}
            // gives null, which loads all comments unfiltered.
            relatedComments = getCommentsLiveData(
                parentId,
                if (filteredTypes.size == 1 && filteredTypes.contains(RelatedQuery.Type.REVIEWS)) {
                    Label.REVIEW
                } else if (filteredTypes.size == 1 && filteredTypes.contains(RelatedQuery.Type.QUESTIONS)) {
                    Label.QUESTION
                } else null
            )
        } else {
            // The value is set up front so the combiner's null checks don't block output waiting
            // for a kind that was never requested.
            relatedComments = MutableLiveData<List<Comment>>().apply { value = emptyList() }
        }

        val relatedConditions: LiveData<List<Condition>>
        if (filteredTypes.contains(RelatedQuery.Type.CONDITIONS)) {
            relatedConditions = getConditionsLiveData(parentId)
        } else {
            // Same empty placeholder as for comments, so conditions never hold back the combined
            // output.
            relatedConditions = MutableLiveData<List<Condition>>().apply { value = emptyList() }
        }

        val relatedTasks: LiveData<List<Task>>
        if (filteredTypes.contains(RelatedQuery.Type.TASKS)) {
            relatedTasks = getTasksLiveData(parentId)
        } else {
            relatedTasks = MutableLiveData<List<Task>>().apply { value = emptyList() }
        }

        // Concatenates all three lists and sorts them by `lastModifiedAt`, newest first. Items
        // with a missing meta or timestamp compare as null, which sorts after every real timestamp
        // when descending.
        fun combine(
            comments: List<Comment>,
            conditions: List<Condition>,
            tasks: List<Task>
        ): List<OoiDetailed> {
            val result = mutableListOf<OoiDetailed>()
            result.addAll(comments)
            result.addAll(conditions)
            result.addAll(tasks)

            return result.sortedByDescending { it.meta?.timestamp?.lastModifiedAt }
        }

        /*
        Combine LiveData sources into a single List of OoiDetailed.
         */
        val combinedLive = CompositeLiveData<List<OoiDetailed>>(getApplication())
        // Each of the three handlers emits only when its own new value and the other two current
        // values are all non-null. For example, if comments arrive while tasks are still null,
        // nothing is emitted; when tasks then arrive, their handler reads the stored comments and
        // conditions and emits the merged list.
        combinedLive.addSource(relatedComments) { comments ->
            if (comments == null) return@addSource

            val conditions = relatedConditions.value ?: return@addSource
            val tasks = relatedTasks.value ?: return@addSource

            combinedLive.setValue(
                combine(comments, conditions, tasks)
            )
        }
        // Mirrors the comments handler, with conditions as the changed source.
        combinedLive.addSource(relatedConditions) { conditions ->
            if (conditions == null) return@addSource

            val comments = relatedComments.value ?: return@addSource
            val tasks = relatedTasks.value ?: return@addSource

            combinedLive.setValue(
                combine(comments, conditions, tasks)
            )
        }
        // Mirrors the comments handler, with tasks as the changed source.
        combinedLive.addSource(relatedTasks) { tasks ->
            if (tasks == null) return@addSource

            val comments = relatedComments.value ?: return@addSource
            val conditions = relatedConditions.value ?: return@addSource

            combinedLive.setValue(
                combine(comments, conditions, tasks)
            )
        }

        // Registration starts the broadcast listening on the combined list; it is undone when a
        // later call replaces the cache or when the view model is cleared.
        combinedLive.register()

        // The cache is stored only after registration, so it always refers to a registered
        // LiveData that a later call or `onCleared` can unregister.
        cachedResult = parentId to combinedLive

        return combinedLive
    }

    override fun onCleared() {
        super.onCleared()
        cachedResult?.second?.unregister()
        // Clearing the reference means the next `getRelated` call can't return an unregistered
        // LiveData.
        cachedResult = null
    }

    private class CommentsLiveData(
        private val parentId: String,
        private val viewModel: RelatedOoiViewModel2,
        private val label: Label?,
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<List<Comment>>(application, filters) {

        /**
         * Runs a fresh repository query and publishes the result asynchronously.
         */
        override fun update() {
            // Filtering every enum value down to NEW leaves a list holding only NEW, so only
            // objects in that sync state are queried.
            val newStates = SyncObject.State.values().filter { it == SyncObject.State.NEW }

            val query = CommentsRepositoryQuery.builder()
                .parentId(parentId)
                .syncStates(newStates)
                .build()
            // The repository is looked up through the owning view model's application.
            RepositoryManager.instance(viewModel.getApplication())
                .comments.loadComments(query)
                .async { publishFilteredComments(label, it) }
        }

        /**
         * A null label publishes every comment; otherwise only comments carrying that label are
         * kept. A null repository result becomes an empty list, so the combiner never receives
         * null from this source after a load.
         */
        private fun publishFilteredComments(label: Label?, comments: List<Comment>?) {
            value = if (label == null) {
                comments ?: emptyList()
            } else {
                comments?.filter { it.hasLabel(label) } ?: emptyList()
            }
        }
    }

    private class ConditionsLiveData(
        private val parentId: String,
        private val viewModel: RelatedOoiViewModel2,
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<List<Condition>>(application, filters) {

        override fun update() {
            val newStates = SyncObject.State.values().filter { it == SyncObject.State.NEW }

            val query = ConditionsRepositoryQuery.builder()
                .parentId(parentId)
                .syncStates(newStates)
                .build()
            RepositoryManager.instance(viewModel.getApplication())
                .conditions.loadConditions(query)
                .async {
                    // Null results become an empty list, as for comments.
                    value = it ?: emptyList()
                }
        }
    }

    private class TasksLiveData(
        private val parentId: String,
        private val viewModel: RelatedOoiViewModel2,
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<List<Task>>(application, filters) {

        override fun update() {
            val newStates = SyncObject.State.values().filter { it == SyncObject.State.NEW }

            val query = TasksRepositoryQuery.builder()
                .parentId(parentId)
                .syncStates(newStates)
                .build()
            RepositoryManager.instance(viewModel.getApplication())
                .tasks.loadTasks(query)
                .async {
                    // Null results become an empty list, as for comments.
                    value = it ?: emptyList()
                }
        }
    }

    /**
     * The filters passed to `BroadcastLiveData` are the two sync-manager reset actions plus the
     * create, update and delete filters for the COMMENTS repository type.
     */
    private fun getCommentsLiveData(parentId: String, label: Label?): LiveData<List<Comment>> {
        return CommentsLiveData(
            parentId,
            this,
            label,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
            )
        )
    }

    /**
     * Same filter set as for comments, built for the CONDITIONS repository type.
     */
    private fun getConditionsLiveData(parentId: String): LiveData<List<Condition>> {
        return ConditionsLiveData(
            parentId,
            this,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
            )
        )
    }

    /**
     * Same filter set as for comments, built for the TASKS repository type.
     */
    private fun getTasksLiveData(parentId: String): LiveData<List<Task>> {
        return TasksLiveData(
            parentId,
            this,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TASKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*")
            )
        )
    }
}
