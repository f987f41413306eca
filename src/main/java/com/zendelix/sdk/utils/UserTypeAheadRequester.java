/*
 * Sends debounced user-suggestion requests. query rejects null or too-short input and wraps the
 * module's user-suggest request in a TransformRequest that unwraps the community result. It then
 * hands that request to the inherited debounce logic.
 */
package com.zendelix.sdk.utils;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery;
import com.zendelix.sdk.modules.BuddyBeaconModule;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

/**
 * API helper class to perform continuous type-ahead requests - useful e.g. for a type-ahead
 * search field for minimizing traffic and regulating the number of redundant API calls.
 */
public class UserTypeAheadRequester extends ContinuousRequester<List<UserSuggestion>> {

    /**
     * With this default, "ab" is rejected and "abc" is accepted.
     */
    public static final int DEFAULT_MIN_QUERY_LENGTH = 3;

    private final BuddyBeaconModule mBuddyBeaconModule;
    private final int mMinQueryLength;

    public UserTypeAheadRequester(@NonNull BuddyBeaconModule buddyBeaconModule) {
        this(buddyBeaconModule, DEFAULT_MIN_QUERY_LENGTH);
    }

    public UserTypeAheadRequester(@NonNull BuddyBeaconModule buddyBeaconModule, int minQueryLength) {
        super();
        mBuddyBeaconModule = buddyBeaconModule;
        mMinQueryLength = minQueryLength;
    }

    public UserTypeAheadRequester(@NonNull BuddyBeaconModule buddyBeaconModule, int delayMillis, int minQueryLength) {
        super(delayMillis);
        mBuddyBeaconModule = buddyBeaconModule;
        mMinQueryLength = minQueryLength;
    }

    public boolean query(UserSuggestQuery userSuggestQuery, Listener<List<UserSuggestion>> listener) {
        // A rejected query returns false and leaves any request that is already scheduled in
        // place.
        if (userSuggestQuery == null || userSuggestQuery.getQuery() == null || userSuggestQuery.getQuery().length() < mMinQueryLength) {
            return false;
        }

        makeRequest(
                new TransformRequest<CommunityResult<List<UserSuggestion>>, List<UserSuggestion>>(mBuddyBeaconModule.userSuggest(userSuggestQuery)) {
                    @Override
                    public List<UserSuggestion> to(CommunityResult<List<UserSuggestion>> input) {
                        if (input == null || input.getError() != null || input.getData() == null) {
                            return null;
                        }
                        return input.getData();
                    }
                },
                listener);

        return true;
    }
}
