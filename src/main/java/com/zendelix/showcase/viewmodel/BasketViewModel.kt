/*
 * Holds one LiveData of basket state for a bookmark flow: loadBaskets creates it once and fills it
 * asynchronously with basket snippets from the repository, and bookmarkOoi reuses it to report
 * bookmarking progress. Each update pairs a BasketsState with a BasketSnapshot. Previously loaded
 * snippets are carried forward, so observers keep the list while a bookmark runs or fails.
 * bookmarkOoi needs loadBaskets or getBasketsState to have run first, or it throws. reloadBaskets
 * drops the cached LiveData and starts a new load, which publishes to a new LiveData.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.viewmodel.BasketViewModel.BasketsState.*

class BasketViewModel(application: Application) : AndroidViewModel(application) {

    // The loading states cover the snippet list, and the bookmarking states cover one add or
    // toggle; ERROR is shared by both flows.
    enum class BasketsState {
        ERROR,
        LOADING_BASKETS,
        LOADED_BASKETS,
        BOOKMARKING,
        BOOKMARKED,
    }

    // snippets stays null until a load succeeds; basket is set only after a successful create or
    // update.
    class BasketSnapshot(val snippets: List<BasketSnippet>? = null, val basket: Basket? = null)

    // Null until the first load. It then acts as a cache, so repeated loadBaskets calls return the
    // same LiveData and start no new request.
    private var state: MutableLiveData<Resource<BasketsState, BasketSnapshot>>? = null

    /** The baskets' state, as the bookmark dialog observes it; loads them on first call as [loadBaskets]. */
    fun getBasketsState(): LiveData<Resource<BasketsState, BasketSnapshot>> = loadBaskets()

    fun loadBaskets(): LiveData<Resource<BasketsState, BasketSnapshot>> {
        state?.let { return it }

        val state = MutableLiveData<Resource<BasketsState, BasketSnapshot>>().apply {
            value = Resource.create(LOADING_BASKETS)
        }
        // Stored before the request starts, because the callback writes through this field rather
        // than through the local.
        this.state = state

        // The recently-viewed basket is left out of the listed snippets.
        RepositoryManager.instance(getApplication<Application>()).baskets
            .loadBasketSnippets(
                BasketsRepositoryQuery.builder()
                    .excludeIds(BasketId.RECENTLY_VIEWED.localId)
                    .build()
            )
            .async { onBasketSnippetsLoaded(it) }

        return state
    }

    private fun onBasketSnippetsLoaded(result: List<BasketSnippet>?) {
        // A null result is treated as a failed load, and its ERROR resource carries no snapshot.
        if (result == null) {
            state?.value = Resource.create(ERROR)
        } else {
            state?.value = Resource.create(LOADED_BASKETS, BasketSnapshot(result))
        }
    }

    // Pass in a basket ID to add ooiIds to, or pass in a title to create a new basket
    fun bookmarkOoi(
        basketId: String?,
        basketTitle: String?,
        ooiIds: Collection<String>
    ) {
        // Precondition: a load must have created the LiveData.
        val current = state ?: error("ViewModelState was not initialized")

        // Carried into the BOOKMARKING snapshot so the basket list stays available while the
        // request runs.
        val oldSnippets = current.value?.data?.snippets
        current.value = Resource.create(BOOKMARKING, BasketSnapshot(oldSnippets))

        val repository = RepositoryManager.instance(getApplication<Application>()).baskets

        // One id uses TOGGLE, and two or more ids use ADD; an empty collection also uses ADD.
        val updateOoiOp = if (ooiIds.size == 1) BasketOp.TOGGLE else BasketOp.ADD

        // Without an id, a new item is built from the title with the ids already applied, and then
        // created in one call.
        if (basketId == null) {
            repository.create(
                BasketsRepository.Utils.updateItems(
                    getApplication<Application>(),
                    repository.newItem(Bundle().apply { putString("title", basketTitle) }),
                    updateOoiOp,
                    *ooiIds.toTypedArray()
                )
            ).async { onBasketCreated(current, it) }
        } else {
            repository.updateItems(basketId, updateOoiOp, *ooiIds.toTypedArray())
                .async { onBasketUpdated(current, it) }
        }
    }

    // Writes to the LiveData captured when bookmarkOoi was called, not to the field, so a reload
    // in between leaves this result on the old LiveData.
    private fun onBasketCreated(
        current: MutableLiveData<Resource<BasketsState, BasketSnapshot>>,
        basket: Basket?
    ) {
        if (basket != null) {
            val oldSnippets = current.value?.data?.snippets
            current.value = Resource.create(BOOKMARKED, BasketSnapshot(oldSnippets, basket))
        } else {
            val oldSnippets = current.value?.data?.snippets
            current.value = Resource.create(ERROR, BasketSnapshot(oldSnippets))
        }
    }

    // Mirrors onBasketCreated for the path that updates an existing basket.
    private fun onBasketUpdated(
        current: MutableLiveData<Resource<BasketsState, BasketSnapshot>>,
        basket: Basket?
    ) {
        if (basket != null) {
            val oldSnippets = current.value?.data?.snippets
            current.value = Resource.create(BOOKMARKED, BasketSnapshot(oldSnippets, basket))
        } else {
            val oldSnippets = current.value?.data?.snippets
            current.value = Resource.create(ERROR, BasketSnapshot(oldSnippets))
        }
    }

    fun reloadBaskets(): LiveData<Resource<BasketsState, BasketSnapshot>> {
        // Clearing the cache makes loadBaskets build a fresh LiveData and query again.
        state = null
        return loadBaskets()
    }
}
