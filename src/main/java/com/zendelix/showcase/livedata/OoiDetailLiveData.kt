/*
 * Loads one detailed object by its id and keeps it current, handing the superclass a fixed set of
 * broadcast filters built in the constructor. The superclass's update and refreshData hooks both
 * go through fetch, which differs only in whether a cache-updating policy is passed. The load runs
 * asynchronously, and its result, null included, becomes the live data's value through
 * deliverDetailed. When a share token is given, the object is loaded through the community share
 * call instead of the plain contents call.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The filter array joins the id-independent base filters with update and delete filters keyed on
 * ooiId for many repository types, plus a create filter for starred baskets. Challenge filters use
 * "*" rather than the id, and one plain action covers offline map changes, so changes to those are
 * not narrowed to this object.
 */
class OoiDetailLiveData(
    application: Application,
    val ooiId: String,
    private val ooiType: OoiType? = null,
    private val shareToken: String? = null,
) : BroadcastLiveData<OoiDetailed>(
    application,
    baseIntentFilters() + Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PURCHASES, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*") +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*") +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId) +
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId) +
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.STARRED_BASKETS, ooiId) +
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.STARRED_BASKETS, ooiId) +
            IntentFilter().apply { addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED") }
) {
    // These filters are built in the companion because they are evaluated as superclass
    // constructor arguments, before any instance member of this class exists.
    companion object {
        // Sync resets, user profile and comment changes, independent of the ooi id
        private fun baseIntentFilters() = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
        )
    }

    // The non-forcing reload; it passes no caching options.
    override fun update() {
        fetch(false)
    }

    // The forcing reload; it asks for the UPDATE caching policy.
    override fun refreshData() {
        fetch(true)
    }

    // forceUpdate only chooses the caching options; the choice between the share and contents
    // loads depends on shareToken alone.
    private fun fetch(forceUpdate: Boolean) {
        // For a forced load this builds options with the UPDATE policy; otherwise null is passed
        // through unchanged, leaving the caching behaviour to the called load.
        val cachingOptions = if (forceUpdate) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null
        (if (shareToken != null) {
            // A share token routes the load through the share call, with the same id, optional
            // type and caching options as the plain path.
            client.community().share().load(ooiId, ooiType, shareToken, cachingOptions)
        } else {
            // Without a share token the object is loaded directly by id, with ooiType left null
            // when the constructor got none.
            client.contents().loadOoi(ooiId, ooiType, cachingOptions)
        }).async(::deliverDetailed)
    }

    // Callback for both load paths; the result arrives asynchronously after fetch returns.
    private fun deliverDetailed(detailed: OoiDetailed?) {
        // A null result is stored as is, so observers can receive null after a failed or empty
        // load.
        value = detailed
    }
}
