/*
 * Lazily builds up to four BroadcastLiveData instances for social groups: the repository list, the
 * user's recommended group snippets, all group snippets, and the participants of one group. Each
 * getter or loader creates its instance on first use, stores it in a field, calls register() and
 * returns that same instance on every later call, so all observers share one object. Every
 * instance receives the same five intent filters: the two sync manager reset actions plus create,
 * update and delete filters for SOCIAL_GROUPS with the "*" id. refreshAll forces a refetch with
 * the UPDATE caching policy, and onCleared unregisters whatever was created.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * A [androidx.lifecycle.ViewModel] that manages all social group objects.
 */
class SocialGroupViewModel2(application: Application) : AndroidViewModel(application) {

    /**
     * [LiveData] storing the social groups loaded from the repository.
     */
    private var socialGroups: BroadcastLiveData<List<SocialGroup>>? = null

    /**
     * [LiveData] storing a list of social group snippets recommended for the current user.
     */
    private var recommendedGroups: BroadcastLiveData<List<OoiSnippet>>? = null

    /**
     * [LiveData] storing a list of social groups as [OoiSnippet].
     */
    private var groupSnippets: BroadcastLiveData<List<OoiSnippet>>? = null

    /**
     * [LiveData] storing the participants of a single social group as a [SocialGroupParticipant] list.
     */
    private var participants: BroadcastLiveData<List<SocialGroupParticipant>>? = null

    /**
     * Returns the [LiveData] that returns the social groups loaded from the repository.
     *
     * @return the social groups as a [List] of [SocialGroup]
     */
    val repositorySocialGroups: LiveData<List<SocialGroup>>
        get() {
            // A non-null field means the LiveData was already built and registered, so it is
            // returned as is, without creating or registering a second one.
            val liveData = socialGroups
            if (liveData != null) {
                return liveData
            }

            // Reloads on sync manager resets and on any social group change
            val groupsLiveData = SocialGroupsLiveData(
                getApplication(),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            )

            // Storing the instance in the field is what lets refreshAll and onCleared reach it
            // later; without the assignment it would stay registered after the ViewModel is
            // cleared.
            socialGroups = groupsLiveData
            groupsLiveData.register()

            return groupsLiveData
        }

    /**
     * Returns the [LiveData] that returns the current user's recommended social groups.
     *
     * @return the social groups as a [List] of [OoiSnippet]
     */
    val recommendedSocialGroups: LiveData<List<OoiSnippet>>
        get() {
            val liveData = recommendedGroups
            if (liveData != null) {
                return liveData
            }

            // Same filter set as the repository list, so recommendations are tied to the same sync
            // resets and social group changes rather than to any recommendation-specific event.
            val groupsLiveData = RecommendedSocialGroupsLiveData(
                getApplication(),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            )

            recommendedGroups = groupsLiveData
            groupsLiveData.register()

            return groupsLiveData
        }

    /**
     * Returns the [LiveData] that returns social groups as snippets.
     *
     * @return the social group snippets as a [List] of [OoiSnippet]
     */
    val socialGroupSnippets: LiveData<List<OoiSnippet>>
        get() {
            val liveData = groupSnippets
            if (liveData != null) {
                return liveData
            }

            // Built only on the first read of socialGroupSnippets; later reads hit the early
            // return above.
            val groupsLiveData = SocialGroupSnippetsLiveData(
                getApplication(),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            )

            groupSnippets = groupsLiveData
            groupsLiveData.register()

            return groupsLiveData
        }

    /**
     * Load the participants [LiveData].
     *
     * @param groupId the groupId
     * @return the participants [LiveData], or null if none exists yet and [groupId] is null
     */
    fun loadParticipants(groupId: String?): BroadcastLiveData<List<SocialGroupParticipant>>? {
        // Once created, the cached instance is returned whatever groupId is passed, including null
        // or a different id. For example, loadParticipants("a") followed by loadParticipants("b")
        // returns the LiveData built for "a".
        val liveData = participants
        if (liveData != null) {
            return liveData
        }

        // With nothing cached and no id, nothing is created or registered and the caller gets
        // null.
        if (groupId == null) return null

        // The participants LiveData uses the wildcard social group filters, not filters for this
        // groupId.
        val participantsLiveData = SocialGroupParticipantsLiveData(
            groupId,
            getApplication(),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
        )

        participants = participantsLiveData
        participantsLiveData.register()

        return participantsLiveData
    }

    /**
     * Refresh all [LiveData].
     */
    fun refreshAll() {
        // Only instances created so far are refreshed; null fields are skipped. Each refreshData
        // override repeats its query with CachingOptions.Policy.UPDATE instead of the call used by
        // update().
        socialGroups?.refreshData()
        groupSnippets?.refreshData()
        recommendedGroups?.refreshData()
        participants?.refreshData()
    }

    override fun onCleared() {
        super.onCleared()
        // Each created instance is unregistered here, and fields never initialised stay null and
        // are skipped.
        socialGroups?.unregister()
        recommendedGroups?.unregister()
        groupSnippets?.unregister()
        participants?.unregister()
    }

    /**
     * Queries with an empty SocialGroupFilterQuery. update() passes null caching options, while
     * refreshData passes the UPDATE policy; both write the result with setValue.
     */
    private class SocialGroupSnippetsLiveData(application: Application, vararg intentFilters: IntentFilter) : BroadcastLiveData<List<OoiSnippet>>(application, intentFilters) {

        override fun update() {
            client.filterX().findSocialGroupSnippets(SocialGroupFilterQuery.builder().build(), null).async { resultSocialGroupSnippets -> setValue(resultSocialGroupSnippets) }
        }

        override fun refreshData() {
            client.filterX().findSocialGroupSnippets(
                SocialGroupFilterQuery.builder().build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async { resultSocialGroupSnippets -> setValue(resultSocialGroupSnippets) }
        }
    }

    /**
     * Asks community recommendations for snippets limited to
     * UserRecommendationsQuery.Type.SOCIAL_GROUPS. update() omits caching options, and refreshData
     * adds the UPDATE policy to the same query.
     */
    private class RecommendedSocialGroupsLiveData(application: Application, vararg intentFilters: IntentFilter) : BroadcastLiveData<List<OoiSnippet>>(application, intentFilters) {

        override fun update() {
            client.communityX().recommendations()
                .findOoiSnippets(
                    UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build()
                )
                .async { result -> setValue(result) }
        }

        override fun refreshData() {
            client.communityX().recommendations().findOoiSnippets(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async { result -> setValue(result) }
        }
    }

    /**
     * Declared inner so it can call the enclosing ViewModel's getApplication for
     * RepositoryManager.instance. This loads through the sync repository instead of the client
     * used by the snippet classes.
     */
    private inner class SocialGroupsLiveData(application: Application, vararg intentFilters: IntentFilter) : BroadcastLiveData<List<SocialGroup>>(application, intentFilters) {

        override fun update() {
            // Loads with a default SocialGroupsRepositoryQuery, so no criteria are set on the
            // query.
            RepositoryManager.instance(this@SocialGroupViewModel2.getApplication<Application>()).socialGroups
                .loadSocialGroups(SocialGroupsRepositoryQuery.builder().build())
                .async { result -> setValue(result) }
        }

        override fun refreshData() {
            RepositoryManager.instance(this@SocialGroupViewModel2.getApplication<Application>()).socialGroups
                .loadSocialGroups(
                    SocialGroupsRepositoryQuery.builder().build(),
                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                )
                .async { result -> setValue(result) }
        }
    }

    /**
     * Inner for the same reason as SocialGroupsLiveData. groupId is fixed at construction, so this
     * instance always loads the group it was created with.
     */
    private inner class SocialGroupParticipantsLiveData(
        val groupId: String,
        application: Application,
        vararg intentFilters: IntentFilter
    ) : BroadcastLiveData<List<SocialGroupParticipant>>(application, intentFilters) {

        override fun update() {
            // If load(groupId) returns null, the safe call skips async and no value is set. If the
            // loaded group is null, the safe call on participants sends null to setValue.
            RepositoryManager.instance(this@SocialGroupViewModel2.getApplication<Application>()).socialGroups.load(groupId)?.async { resultSocialGroup -> setValue(resultSocialGroup?.participants) }
        }

        override fun refreshData() {
            // refreshData does not use the repository. It fetches the group through
            // client.contents() with the UPDATE policy and maxStale(-1).
            val cachingOptions = CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build()

            // The detailed OOI is cast with as?, so any result that is not a SocialGroup, or a
            // null result, sets the value to null.
            client.contents().loadOoi(groupId, OoiType.SOCIAL_GROUP, cachingOptions)
                .async { resultOoiDetailed -> setValue((resultOoiDetailed as? SocialGroup)?.participants) }
        }
    }
}
