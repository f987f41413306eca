/*
 * Declares the buddy-beacon operations as request objects: following and follower lists, sending
 * BuddyBeaconMessage lists and fetching them back as last locations or history, share-link calls,
 * and user suggestions. Every operation except createDeviceInfo returns a BaseRequest of
 * CommunityResult and has a twin that takes CachingOptions as its last argument. createDeviceInfo
 * returns a DeviceInfo value directly.
 */
package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

public interface BuddyBeaconModule extends BaseModule {

    /**
     * Yields only a Boolean, not an updated list, so a caller that needs the new following list
     * requests fetchFollowingList afterwards.
     */
    BaseRequest<CommunityResult<Boolean>> unfollow(List<String> userIds);

    BaseRequest<CommunityResult<Boolean>> unfollow(List<String> userIds,
                                                   CachingOptions cachingOptions);

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList();

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList(CachingOptions cachingOptions);

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList();

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList(CachingOptions cachingOptions);

    /**
     * Unlike removeFollowers, which yields a Boolean, adding followers yields a List of Buddy
     * inside the CommunityResult.
     */
    BaseRequest<CommunityResult<List<Buddy>>> addFollowers(List<String> userIds);

    BaseRequest<CommunityResult<List<Buddy>>> addFollowers(List<String> userIds,
                                                           CachingOptions cachingOptions);

    BaseRequest<CommunityResult<Boolean>> removeFollowers(List<String> userIds);

    BaseRequest<CommunityResult<Boolean>> removeFollowers(List<String> userIds,
                                                          CachingOptions cachingOptions);

    /**
     * BuddyBeaconMessage serves both directions: it is the element type sent here and the element
     * type that both location fetches return.
     */
    BaseRequest<CommunityResult<Boolean>> send(List<BuddyBeaconMessage> data);

    BaseRequest<CommunityResult<Boolean>> send(List<BuddyBeaconMessage> data,
                                               CachingOptions cachingOptions);

    /**
     * Both location fetches take a list of user ids and have identical signatures apart from the
     * name.
     */
    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(List<String> userIds);

    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(List<String> userIds,
                                                                              CachingOptions cachingOptions);

    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(List<String> userIds);

    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(List<String> userIds,
                                                                                CachingOptions cachingOptions);

    /**
     * fetchShareLink, revokeShareLink and requestShareLink take no argument; the fetch and request
     * calls yield a String and the revoke call yields a Boolean.
     */
    BaseRequest<CommunityResult<String>> fetchShareLink();

    BaseRequest<CommunityResult<String>> fetchShareLink(CachingOptions cachingOptions);

    BaseRequest<CommunityResult<Boolean>> revokeShareLink();

    BaseRequest<CommunityResult<Boolean>> revokeShareLink(CachingOptions cachingOptions);

    BaseRequest<CommunityResult<String>> requestShareLink();

    BaseRequest<CommunityResult<String>> requestShareLink(CachingOptions cachingOptions);

    /**
     * Takes a single token String rather than a list of user ids, unlike the other follow
     * operations.
     */
    BaseRequest<CommunityResult<Boolean>> followUsingShareLink(String token);

    BaseRequest<CommunityResult<Boolean>> followUsingShareLink(String token,
                                                               CachingOptions cachingOptions);

    /**
     * Suggestions are driven by one UserSuggestQuery object rather than loose parameters.
     */
    BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(UserSuggestQuery query);

    BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(UserSuggestQuery query,
                                                                   CachingOptions cachingOptions);

    /**
     * Has no CachingOptions overload and returns its value directly instead of a request.
     */
    DeviceInfo createDeviceInfo();

}
