/*
 * Holds the user's buddy-beacon share link and follower list in two live data fields, which the UI
 * reads through read-only getters. Construction starts both fetches at once. Each action method
 * issues one async call whose callback is a companion function taking the view model. That
 * callback stores the result's data cast to String or List<Buddy>, and a null result gives null. A
 * successful removal is followed by a refetch of the list, and onCleared cancels the OAX instance.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.community.CommunityResult

class BuddyShareViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The single OAX instance behind every call made here; onCleared cancels it.
     */
    private val oax: OAX = OAX(application)

    /**
     * Null until the first answer arrives; a successful revoke sets it back to null.
     */
    private val shareLiveData: MutableLiveData<String?> = MutableLiveData(null)
    private val followersLiveData: MutableLiveData<List<Buddy>?> = MutableLiveData(null)

    val shareLink: LiveData<String?>
        get() = shareLiveData

    val followers: LiveData<List<Buddy>?>
        get() = followersLiveData

    init {
        oax.buddyBeacon()
            .fetchShareLink()
            .async { result ->
                updateShareLink(this, result)
            }
        oax.buddyBeacon()
            .fetchFollowersList()
            .async { result ->
                updateFollowers(this, result)
            }
    }

    fun requestShareLink() {
        oax.buddyBeacon()
            .requestShareLink()
            .async { result ->
                updateShareLinkResult(this, result)
            }
    }

    fun revokeShareLink() {
        oax.buddyBeacon()
            .revokeShareLink()
            .async { result ->
                handleRevokeResult(this, result)
            }
    }

    fun addFollowers(userIds: List<String>) {
        // An empty list returns at once without a network call.
        if (userIds.isEmpty()) return

        oax.buddyBeacon()
            .addFollowers(userIds)
            .async { result ->
                updateFollowersResult(this, result)
            }
    }

    fun removeFollowers(userIds: List<String>) {
        if (userIds.isEmpty()) return

        oax.buddyBeacon()
            .removeFollowers(userIds)
            .async { result ->
                handleRemoveResult(this, result)
            }
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
    }

    companion object {
        private fun updateShareLink(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            viewModel.shareLiveData.value = result?.data as String?
        }

        private fun updateFollowers(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            // A null result or null data leaves the followers as null rather than an empty list.
            viewModel.followersLiveData.value = result?.data as List<Buddy>?
        }

        private fun updateShareLinkResult(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            // Requesting a link replaces any link already shown with the returned data.
            viewModel.shareLiveData.value = result?.data as String?
        }

        private fun handleRevokeResult(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            // Only data equal to exactly true counts as success. A null result, null data or any
            // other value keeps the current link and shows the error text as a long toast.
            val success = result?.data == true
            if (success) {
                viewModel.shareLiveData.value = null
            } else {
                Toast.makeText(
                    viewModel.getApplication(),
                    result?.error.toString(),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        private fun updateFollowersResult(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            // The returned data replaces the whole list, so the UI is not merged with the old
            // followers.
            viewModel.followersLiveData.value = result?.data as List<Buddy>?
        }

        private fun handleRemoveResult(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            // The removal's data is only compared to true. On success the list is fetched again
            // with the UPDATE caching policy. On failure nothing changes and no message is shown.
            if (result?.data == true) {
                viewModel.oax.buddyBeacon()
                    .fetchFollowersList(
                        CachingOptions.builder()
                            .policy(CachingOptions.Policy.UPDATE)
                            .build()
                    )
                    .async { r ->
                        updateFollowersFromList(viewModel, r)
                    }
            }
        }

        private fun updateFollowersFromList(
            viewModel: BuddyShareViewModel,
            result: CommunityResult<*>?,
        ) {
            viewModel.followersLiveData.value = result?.data as List<Buddy>?
        }
    }
}
