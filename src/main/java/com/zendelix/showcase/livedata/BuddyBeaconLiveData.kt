/*
 * Keeps a LiveData of the latest BuddyBeaconMessage for one buddy, listening for sync-manager
 * reset broadcasts and for repository update and delete broadcasts on this beacon id. update()
 * only asks the repository manager to sync the BUDDY_BEACON repository. The value itself is set
 * when a matching intent arrives: the buddy's location history is fetched and its first message is
 * published.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult

class BuddyBeaconLiveData(application: Application, val beaconId: String, val buddyId: String) : BroadcastLiveData<BuddyBeaconMessage>(application,
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId)
) {

    private var pendingRequest: BaseRequest<CommunityResult<List<BuddyBeaconMessage>>>? = null

    override fun update() {
        val syncManager = RepositoryManager.instance(application)
        syncManager.requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun onIntentReceived(intent: Intent) {
        // Only one fetch is held at a time, and the previous one is cancelled before a new one
        // replaces it in pendingRequest.
        pendingRequest?.cancel()
        pendingRequest = client.buddyBeacon().fetchLocationHistory(listOf(buddyId))
        pendingRequest?.async {
            // A null result or an empty list both set the value to null.
            value = it?.data?.firstOrNull()
        }
    }
}
