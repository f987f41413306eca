/*
 * Combines a knowledge page snippet, looked up by name, with the shared user profile into one
 * LiveData of pairs. The composite is rebuilt whenever the requested name changes and is reused
 * for the same name. Snippet changes pass through only after the user source has emitted once, and
 * user changes pass through only while a snippet is present. refresh triggers the loader's plain
 * lookup, while its refreshData asks for the UPDATE caching policy.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData

class KnowledgePageViewModel(application: Application) :
    AndroidViewModel(application) {
    private val userLoader: UserProfileLiveData
    /**
     * Set by the first user emission and never reset, even when the composite is rebuilt for a new
     * name.
     */
    private var userLoaded = false
    private var snippetLoader: CompositeLiveData<Pair<KnowledgePageSnippet?, User?>>? = null
    private var state: KnowledgePageLoader? = null

    init {
        this.userLoader = UserProfileLiveData.getInstance(getApplication())
    }

    fun loadSnippet(name: String): LiveData<Pair<KnowledgePageSnippet?, User?>> {
        val currentSnippet = snippetLoader
        val currentState = state
        // A rebuild happens when nothing has been built yet or the name differs. For example,
        // calling with "a" and then "a" again returns the same composite.
        if (currentSnippet == null || currentState == null || currentState.name != name) {
            // The previous composite is unregistered before state is replaced.
            currentSnippet?.unregister()
            state = KnowledgePageLoader(getApplication(), name)
            val androidSnippet = CompositeLiveData<Pair<KnowledgePageSnippet?, User?>>(getApplication())
            androidSnippet.addSources(state!!) { snippet: KnowledgePageSnippet? ->
                if (userLoaded) {
                    androidSnippet.setValue(Pair(snippet, userLoader.value))
                }
            }
            androidSnippet.addSources(userLoader) { user: User? ->
                userLoaded = true
                // On this path a null snippet never reaches observers; the pair waits until the
                // page loader has a value.
                if (state?.value != null) {
                    androidSnippet.setValue(Pair(state?.value, user))
                }
            }
            androidSnippet.register()
            snippetLoader = androidSnippet
            return snippetLoader!!
        } else {
            return currentSnippet
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Both the page loader and the composite are unregistered here.
        state?.unregister()
        snippetLoader?.unregister()
    }

    fun refresh() {
        // This does nothing before the first loadSnippet, because state is still null.
        state?.reload()
    }

    private class KnowledgePageLoader(application: Application, val name: String
    ) :
        BroadcastLiveData<KnowledgePageSnippet?>(application, null) {
        override fun reload() {
            // Both overrides set value from the async callback. They differ only in that
            // refreshData passes an UPDATE caching policy to the lookup.
            getClient().platformData()
                .lookupKnowledgePageSnippet(name)
                .async { value = it }
        }

        override fun refreshData() {
            getClient().platformData()
                .lookupKnowledgePageSnippet(
                    name,
                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE)
                        .build()
                )
                .async { value = it }
        }
    }
}
