/*
 * Keeps a paged LiveData of OOI snippets filled from an OoiDataSource, and writes a changed list
 * back to storage when a pager action runs. fetchPager passes page requests to the source.
 * performAction takes the current value as the wanted state. Depending on the source type, it
 * either replaces a basket's contents or finds the ids missing compared with the previous value
 * and deletes, unfollows or restores them. isActionable must allow the action before performAction
 * does anything. The companion's listeners reload the LiveData through a weak reference and then
 * request a repository sync.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.snippet.query.BasketSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource
import com.zendelix.showcase.offline.OfflineUtils
import java.lang.ref.WeakReference

/**
 * A [PagedLiveData] that uses an [OoiDataSource] to provide the data to be managed.
 *
 * It is possible for some types of data to perform some actions for deleting or restoring OOIs as [OoiSnippet]s
 * from the underlying data source.
 */
class OoiSnippetListViewModel(application: Application, pageSize: Int, ooiDataSource: OoiDataSource) :
    PagedLiveData<OoiSnippet>(application, pageSize, ooiDataSource.getIntentFilters()) {

    /**
     * Its getType result selects the branch in both performAction and isActionable, and the casts
     * to BasketSource and RepositorySnippetSource depend on that type matching the concrete class.
     */
    private val dataSource = ooiDataSource

    override fun fetchPager(
        oax: OAX,
        pageIndex: Int,
        refresh: Boolean,
        completion: (Pager<OoiSnippet>) -> Unit
    ) {
        // The loaded pager reaches the caller only through the ResultListener, which hands it
        // straight to completion.
        dataSource.loadSnippets(
            oax,
            pageIndex,
            if (refresh) {
                // A refresh forces the UPDATE caching policy; a normal page load passes null and
                // leaves caching up to the source.
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            } else {
                null
            },
            ResultListener { completion(it) },
        )
    }

    /**
     * Makes storage match the list the user has just edited, and does nothing unless isActionable
     * is true and a value exists.
     */
    override fun performAction(action: PagerAction) {

        if (!isActionable()) {
            return
        }

        // The current value is the wanted end state; the previous value, where it is used, is what
        // gets compared against it.
        val updatedResult = this.value ?: return

        when (dataSource.getType()) {

            OoiDataSource.DataSourceType.BASKET -> {
                (dataSource as BasketSource).basketId.let { basketId ->
                    val basketsRepository = RepositoryManager.instance(getApplication()).baskets
                    // SET replaces the whole basket with the ids of every element now shown, so
                    // removals and reorders are stored in one call; the listener then reloads and
                    // syncs BASKETS.
                    basketsRepository.updateItems(
                        basketId,
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(updatedResult.allElements).toTypedArray()
                    ).async(
                        ResultListener(
                            ListenerFactory.listenerForType(
                                this@OoiSnippetListViewModel,
                                Repository.Type.BASKETS
                            )
                        )
                    )
                }
            }

            // Only offline regions whose local map id was in the previous list and is absent now
            // get deleted; for example, old [a, b, c] and new [a, c] delete region b. Entries that
            // were added are ignored, and snippets without a local id are skipped on both sides.
            OoiDataSource.DataSourceType.OFFLINE_MAPS -> {

                // Extract the current list of local mapIdentifiers from the current data
                val oldList = getPreviousValue()?.allElements
                    ?.filter { it is OtherSnippet && it.data.type == OtherSnippetData.Type.OFFLINE_MAP }
                    ?.mapNotNull { (it as? OtherSnippet)?.data as? OfflineMapSnippetData }
                    ?.mapNotNull { it.localOfflineMapId }

                // Extract the new list from the new data
                val newList = updatedResult.allElements
                    .filter { it is OtherSnippet && it.data.type == OtherSnippetData.Type.OFFLINE_MAP }
                    .mapNotNull { (it as? OtherSnippet)?.data as? OfflineMapSnippetData }
                    .mapNotNull { it.localOfflineMapId }

                // Remove missing entries
                CollectionUtils.subtraction(oldList, newList)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { OfflineUtils.deleteOfflineRegions(getApplication(), it.toList()) }
            }

            // A My Map query is stored as a basket SET, like a basket source; every other query
            // type acts only on the ids that were removed.
            OoiDataSource.DataSourceType.REPOSITORY_QUERY -> {
                val dataSourceQuery = (dataSource as RepositorySnippetSource).query.type
                if (dataSourceQuery == Repository.Type.MY_MAP) {
                    // Set the items of the "My Map" basket
                    val basketsRepository = RepositoryManager.instance(getApplication()).baskets
                    basketsRepository.updateItems(
                        BasketsRepository.BasketId.MY_MAP.localId,
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(updatedResult.allElements).toTypedArray()
                    ).async(
                        ResultListener(
                            ListenerFactory.listenerForType(
                                this@OoiSnippetListViewModel,
                                Repository.Type.BASKETS
                            )
                        )
                    )

                } else {
                    // Determine the differences in the lists
                    val oldIdList = CollectionUtils.asIdSet(getPreviousValue()?.allElements ?: emptyList())
                    // Ids are compared as sets, so order changes alone never trigger an action.
                    val newIdList = CollectionUtils.asIdSet(updatedResult.allElements)
                    // Ids present before but not now; for example, previous {1, 2, 3} and current
                    // {1, 3} give {2}. With no previous value the old set is empty, so the method
                    // returns at the next check.
                    val missingIds = CollectionUtils.subtraction(oldIdList, newIdList)
                    // Additions never trigger anything, since only removed ids are processed.
                    if (missingIds.isEmpty()) {
                        return
                    }

                    // Process the operation on the items that were removed from the list
                    val repositoryManager = RepositoryManager.instance(getApplication())
                    // Branches on the query type again, because what removal means differs for
                    // each repository.
                    when (dataSourceQuery) {

                        // Nothing to do for these types
                        Repository.Type.OFFLINE,
                        Repository.Type.OFFLINE_MAPS -> {
                            // ignore
                        }

                        // Removing a buddy from the list unfollows them, and the pager action
                        // itself is not consulted here.
                        Repository.Type.BUDDY_BEACON -> {
                            repositoryManager.buddyBeacon.unfollow(
                                missingIds.toList(),
                            ).async(
                                ResultListener(ListenerFactory.listenerForRepository(this, repositoryManager.buddyBeacon))
                            )
                        }

                        else -> {
                            // If no repository exists for this query type, the removal is dropped
                            // silently.
                            val repository = repositoryManager.getRepositoryByType(
                                (dataSource as RepositorySnippetSource).query.type
                            ) ?: return

                            when (action) {
                                // Here the ids that left the list are restored from the repository
                                // rather than deleted.
                                PagerAction.RESTORE -> {
                                    repository.restoreByIds(missingIds)
                                        .async(
                                            ResultListener(
                                                ListenerFactory.listenerForRepository(
                                                    this@OoiSnippetListViewModel,
                                                    repository
                                                )
                                            )
                                        )
                                }

                                // The recently viewed basket is cleaned before the repository
                                // delete. Only ids actually contained in it are removed, and no
                                // listener follows, so a failure there neither reloads nor syncs.
                                PagerAction.DELETE -> {
                                    // Remove from recentlyViewed basket
                                    val basketsRepository = RepositoryManager.instance(getApplication()).baskets
                                    // Local id of the recently viewed basket, used both for the
                                    // containment check and as the update target.
                                    val basketLocalId = BasketsRepository.BasketId.RECENTLY_VIEWED.localId
                                    basketsRepository
                                        .updateItems(
                                            basketLocalId,
                                            BasketsRepository.Utils.BasketOp.REMOVE,
                                            *missingIds
                                                .filter { basketsRepository.isContainedIn(basketLocalId, it) }
                                                .toTypedArray()
                                        )
                                        .async(null)

                                    // Delete from repository
                                    repository.deleteByIds(missingIds)
                                        .async(
                                            ResultListener(
                                                ListenerFactory.listenerForRepository(
                                                    this@OoiSnippetListViewModel,
                                                    repository
                                                )
                                            )
                                        )
                                }

                                else -> {
                                    // Not supported
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                // Not supported
            }
        }
    }

    /**
     * Returns true only when the data has loaded, a value exists, and the source is a basket,
     * offline maps, or a repository query that is not PURCHASES.
     */
    fun isActionable(): Boolean {
        if (!isLoaded()) {
            return false
        }

        value?.let {
            // Every branch returns, so the result comes from the source type alone once a value is
            // present.
            when (dataSource.getType()) {

                OoiDataSource.DataSourceType.BASKET,
                OoiDataSource.DataSourceType.OFFLINE_MAPS -> {
                    return true
                }

                OoiDataSource.DataSourceType.REPOSITORY_QUERY -> {
                    // A missing source or query type returns false through the inner elvis before
                    // the PURCHASES comparison runs.
                    return (((dataSource as? RepositorySnippetSource)?.query?.type) ?: return false) != Repository.Type.PURCHASES
                }

                else -> {
                    return false
                }
            }
        } ?: run {
            // Reached only when value is null.
            return false
        }
    }

    /**
     * Builds result callbacks that refresh a PagedLiveData and request a sync after a repository
     * write.
     */
    companion object ListenerFactory {

        fun listenerForType(v: PagedLiveData<*>, type: Repository.Type) = buildTypeListener(v, type)

        fun listenerForRepository(
            v: PagedLiveData<*>,
            repository: Repository<*>
        ) = buildRepositoryListener(v, repository)

        /**
         * The returned callback acts only when the write produced a non-null object, and a null
         * result is ignored.
         */
        private fun buildRepositoryListener(v: PagedLiveData<*>, repository: Repository<*>): (Any?) -> Unit {

            val application = v.getApplication()
            // Only a weak reference to the LiveData is captured, so a pending async result does
            // not keep it reachable. The application is captured strongly because the sync request
            // still needs it after the LiveData is gone.
            val weakRef = WeakReference(v)

            // The reload is skipped if the LiveData has already been collected, but the sync for
            // the repository's type is still requested.
            return listener@{ savedObject: Any? ->
                if (savedObject != null) {
                    weakRef.get()?.reload()
                    val repositoryManager =
                        RepositoryManager.instance(application)
                    repositoryManager.requestSync(repository.type)
                }
            }
        }

        /**
         * Used after basket updates, and it receives the saved Basket so its id can be inspected.
         */
        private fun buildTypeListener(v: PagedLiveData<*>, type: Repository.Type): (Basket?) -> Unit {

            val application = v.getApplication()
            val weakRef = WeakReference(v)

            return listener@{ basket: Basket? ->
                if (basket == null) {
                    // A null basket means nothing was saved, so there is no reload and no sync.
                    return@listener
                }

                weakRef.get()?.reload()
                val repositoryManager =
                    RepositoryManager.instance(application)
                // Saving the My Map basket also syncs the MY_MAP type, so the My Map query sees
                // the new contents as well as the given type.
                if (basket.id == BasketsRepository.BasketId.MY_MAP.localId) {
                    repositoryManager.requestSync(type, Repository.Type.MY_MAP)

                } else {
                    repositoryManager.requestSync(type)
                }
            }
        }
    }
}
