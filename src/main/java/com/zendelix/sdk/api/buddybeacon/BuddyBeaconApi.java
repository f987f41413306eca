/*
 * Implements the buddy-beacon module as authenticated HTTP calls. Each public method wraps a
 * private builder that assembles a path under the base URI, picks GET, POST or DELETE, and adds
 * headers made from the session token. RequestFactory.createSessionBasedRequest hands that token
 * to a lambda. The lambda passes the built okhttp Request and a Jackson TypeReference to
 * createBaseRequest, along with the caller's caching options. Replies typed as EmptyAnswer are
 * narrowed to one Boolean through createSingleResultRequest, share-link calls map a
 * ShareableObject to its URL, and send first converts its messages to a JSON array.
 */
package com.zendelix.sdk.api.buddybeacon;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.EmptyAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.BuddyBeaconModule;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

public class BuddyBeaconApi extends BaseApiX implements BuddyBeaconModule {

  /**
   * Matches "/bb/" followed by one or more ASCII letters or digits, with group 1 capturing that
   * run; for "/x/bb/Ab12-z" group 1 is "Ab12" because the hyphen ends the run.
   */
  private static final Pattern URL_PATTERN = Pattern.compile("/bb/([0-9a-zA-Z]+)");

  /**
   * Both arguments go straight to BaseApiX; apart from the static pattern this class keeps no
   * fields of its own.
   */
  public BuddyBeaconApi(OAX oax, Configuration configuration) {
    super(oax, configuration);
  }

  // BuddyBeaconModule

  @Override
  public BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(
          @NonNull UserSuggestQuery query) {
    // This and the other one-argument overloads down to revokeShareLink() pass null as the caching
    // options, which the two-argument versions forward unchanged to createBaseRequest.
    return userSuggest(query, null);
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> send(
          @NonNull List<BuddyBeaconMessage> items) {
    return send(items, null);
  }

  @Override
  public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(
          @NonNull List<String> uuids) {
    return fetchLastLocations(uuids, null);
  }

  @Override
  public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(
          @NonNull List<String> uuids) {
    return fetchLocationHistory(uuids, null);
  }

  @Override
  public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList() {
    return fetchFollowersList(null);
  }

  @Override
  public BaseRequest<CommunityResult<List<Buddy>>> addFollowers(
          @NonNull List<String> uuids) {
    return addFollowers(uuids, null);
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> removeFollowers(
          @NonNull List<String> uuids) {
    return removeFollowers(uuids, null);
  }

  @Override
  public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList() {
    return fetchFollowingList(null);
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> followUsingShareLink(
          @NonNull String url) {
    return followUsingShareLink(url, null);
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> unfollow(
          @NonNull List<String> uuids) {
    return unfollow(uuids, null);
  }

  @Override
  public BaseRequest<CommunityResult<String>> fetchShareLink() {
    return fetchShareLink(null);
  }

  @Override
  public BaseRequest<CommunityResult<String>> requestShareLink() {
    return requestShareLink(null);
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> revokeShareLink() {
    return revokeShareLink(null);
  }

  @Override
  public BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(
          @NonNull UserSuggestQuery query,
          @Nullable CachingOptions cachingOptions) {
    // The token is read inside the lambda, so the request is built from the session that
    // createSessionBasedRequest supplies; the reply is parsed as a ContentsAnswer list of
    // UserSuggestion.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> createBaseRequest(
            createUserSuggestRequest(sessionWithToken.getToken(), query),
            new TypeReference<Response<ContentsAnswer<UserSuggestion>, UserSuggestion>>() {},
            cachingOptions
    ));
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> send(
          @NonNull List<BuddyBeaconMessage> items,
          @Nullable CachingOptions cachingOptions) {
    // Data to ArrayNode
    final BaseRequest<ArrayNode> dataRequest = getOAX().util().block(() ->
            ObjectMappers.getSharedValidatingMapper().convertValue(items, ArrayNode.class)
    );

    // The conversion request is created once, outside the session lambda. ChainedRequest takes it
    // as its source, and its with() receives the converted ArrayNode, which becomes the POST body.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> {
      return new ChainedRequest<ArrayNode, Boolean>(dataRequest) {
        @Override
        public BaseRequest<Boolean> with(@NonNull ArrayNode arrayNode) {
          // The reply is parsed as an EmptyAnswer with Boolean as the result type, and
          // createSingleResultRequest narrows it to that one Boolean.
          return RequestFactory.createSingleResultRequest(createBaseRequest(
                  createSendRequest(arrayNode, sessionWithToken.getToken()),
                  new TypeReference<Response<EmptyAnswer, Boolean>>() {},
                  cachingOptions
          ));
        }
      };
    });
  }

  @Override
  public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(
          @NonNull List<String> uuids,
          @Nullable CachingOptions cachingOptions) {
    // The ids are joined into a single path segment by createFetchLastLocationsRequest, and each
    // element of the reply is parsed as a BuddyBeaconMessage.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> createBaseRequest(
            createFetchLastLocationsRequest(uuids, sessionWithToken.getToken()),
            new TypeReference<Response<ContentsAnswer<BuddyBeaconMessage>, BuddyBeaconMessage>>() {},
            cachingOptions
    ));
  }

  @Override
  public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(
          @NonNull List<String> uuids,
          @Nullable CachingOptions cachingOptions) {
    // Differs from fetchLastLocations only in the locationhistory path segment; the reply type is
    // the same list of BuddyBeaconMessage.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> createBaseRequest(
            createFetchLocationHistoryRequest(uuids, sessionWithToken.getToken()),
            new TypeReference<Response<ContentsAnswer<BuddyBeaconMessage>, BuddyBeaconMessage>>() {},
            cachingOptions
    ));
  }

  @Override
  public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList(
          @Nullable CachingOptions cachingOptions) {
    // GET on users/followingMe, whose reply is parsed as a list of Buddy.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> createBaseRequest(
            createFetchFollowersListRequest(sessionWithToken.getToken()),
            new TypeReference<Response<ContentsAnswer<Buddy>, Buddy>>() {},
            cachingOptions
    ));
  }

  @Override
  public BaseRequest<CommunityResult<List<Buddy>>> addFollowers(
          @NonNull List<String> userIds,
          @Nullable CachingOptions cachingOptions) {
    // Uses the same followingMe path as the followers list but as a POST with the ids appended.
    // The reply is parsed as a list of Buddy rather than a Boolean.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> createBaseRequest(
            createAddFollowersRequest(userIds, sessionWithToken.getToken()),
            new TypeReference<Response<ContentsAnswer<Buddy>, Buddy>>() {},
            cachingOptions
    ));
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> removeFollowers(
          @NonNull List<String> userIds,
          @Nullable CachingOptions cachingOptions) {
    // DELETE on followingMe with the joined ids. An EmptyAnswer reply is narrowed to a single
    // Boolean.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> RequestFactory.createSingleResultRequest(createBaseRequest(
            createRemoveFollowersRequest(userIds, sessionWithToken.getToken()),
            new TypeReference<Response<EmptyAnswer, Boolean>>() {},
            cachingOptions
    )));
  }

  @Override
  public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList(
          @Nullable CachingOptions cachingOptions) {
    // GET on users/iFollow, the counterpart of followingMe, parsed as a list of Buddy.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> createBaseRequest(
            createFetchFollowingListRequest(sessionWithToken.getToken()),
            new TypeReference<Response<ContentsAnswer<Buddy>, Buddy>>() {},
            cachingOptions
    ));
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> followUsingShareLink(
          @NonNull String url,
          @Nullable CachingOptions cachingOptions) {
    // extractId runs before any session work. A null, empty or non-matching URL yields null here.
    final String linkId = extractId(url);
    if (linkId == null) {
      // With no id the method returns createResultRequest(null) directly, so
      // createSessionBasedRequest is never called and no HTTP request is built.
      return RequestFactory.createResultRequest(null);
    }

    // The id is sent in the "share" query parameter of a POST to users/iFollow; for example, id
    // Ab12 gives a request on iFollow?share=Ab12.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> RequestFactory.createSingleResultRequest(createBaseRequest(
            createFollowUsingShareLinkRequest(linkId, sessionWithToken.getToken()),
            new TypeReference<Response<EmptyAnswer, Boolean>>() {},
            cachingOptions
    )));
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> unfollow(
          @NonNull List<String> userIds,
          @Nullable CachingOptions cachingOptions) {
    // DELETE on users/iFollow with the comma-joined ids, so one call can unfollow several users.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> RequestFactory.createSingleResultRequest(createBaseRequest(
            createUnfollowRequest(userIds, sessionWithToken.getToken()),
            new TypeReference<Response<EmptyAnswer, Boolean>>() {},
            cachingOptions
    )));
  }

  @Override
  public BaseRequest<CommunityResult<String>> fetchShareLink(@Nullable CachingOptions cachingOptions) {
    return RequestFactory.createSessionBasedRequest(getOAX(),
            sessionWithToken -> {

              // The GET reply is parsed as a ContentsAnswer of ShareableObject and narrowed by
              // createSingleResultRequest to one object.
              final BaseRequest<ShareableObject> shareLinkRequest = RequestFactory.createSingleResultRequest(createBaseRequest(
                      createFetchShareLinkRequest(sessionWithToken.getToken()),
                      new TypeReference<Response<ContentsAnswer<ShareableObject>, ShareableObject>>() {},
                      cachingOptions
              ));

              // TransformRequest maps that single ShareableObject to its URL string, and that
              // string is the value callers receive.
              return new TransformRequest<ShareableObject, String>(shareLinkRequest) {
                @Nullable
                @Override
                public String to(@Nullable ShareableObject result) {
                  return result.getUrl();
                }
              };
            });
  }

  @Override
  public BaseRequest<CommunityResult<String>> requestShareLink(@Nullable CachingOptions cachingOptions) {
    return RequestFactory.createSessionBasedRequest(getOAX(),
            sessionWithToken -> {
              // Same shape as fetchShareLink; only the builder differs, which sends a POST instead
              // of a GET to the same sharelink path.
              final BaseRequest<ShareableObject> shareLinkRequest = RequestFactory.createSingleResultRequest(createBaseRequest(
                      createRequestShareLinkRequest(sessionWithToken.getToken()),
                      new TypeReference<Response<ContentsAnswer<ShareableObject>, ShareableObject>>() {},
                      cachingOptions
              ));

              return new TransformRequest<ShareableObject, String>(shareLinkRequest) {
                @Nullable
                @Override
                public String to(@Nullable ShareableObject result) {
                  return result.getUrl();
                }
              };
            });
  }

  @Override
  public BaseRequest<CommunityResult<Boolean>> revokeShareLink(@Nullable CachingOptions cachingOptions) {
    // DELETE on sharelink. The empty reply is narrowed to a Boolean like the other EmptyAnswer
    // calls.
    return RequestFactory.createSessionBasedRequest(getOAX(), sessionWithToken -> RequestFactory.createSingleResultRequest(createBaseRequest(
            createRevokeShareLinkRequest(sessionWithToken.getToken()),
            new TypeReference<Response<EmptyAnswer, Boolean>>() {},
            cachingOptions
    )));
  }

  // Utilities

  @Override
  @Nullable
  public CachingOptions getDefaultCachingOptions() {
    // Builds this module's defaults with the UPDATE policy and a maxStale of -1 passed as given to
    // the builder.
    return CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build();
  }

  // BuddyBeaconModule

  @Override
  public DeviceInfo createDeviceInfo() {
    //@formatter:off
    return DeviceInfo.builder()
            .name(Build.MODEL)
            .model(Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")")
            .version(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
            .appVersion("3.7.27 (2585602)")
            .externalId(getOAX().util().uniqueDeviceIdForAppVersion())
            .build();
    //@formatter:on
  }

  // Requests

  @NonNull
  private Request createUserSuggestRequest(@NonNull String sessionToken,
                                           @NonNull UserSuggestQuery query) {
    // The query object adds its own parameters to this builder through appendAsParams before the
    // GET is created.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("user")
            .appendPath("suggest");
    return createHttpGet(query.appendAsParams(uriBuilder), RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createSendRequest(@NonNull ArrayNode data,
                                    @NonNull String sessionToken) {
    // This is the only builder that passes a body: the ArrayNode converted in send() becomes the
    // POST payload for buddybeacon/addlocation.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("addlocation");
    return createHttpPost(uriBuilder, RequestFactory.createHeaders(sessionToken), data);
  }

  @NonNull
  private Request createFetchLastLocationsRequest(@NonNull List<String> userIds,
                                                  @NonNull String sessionToken) {
    // joinTokens with "," puts every id into one segment; for example, ["u1","u2"] becomes
    // buddybeacon/lastlocation/u1,u2.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("lastlocation")
            .appendPath(UriBuilder.joinTokens(",", userIds));
    return createHttpGet(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createFetchLocationHistoryRequest(@NonNull List<String> userIds,
                                                    @NonNull String sessionToken) {
    // Joins the ids the same way as lastlocation, on the locationhistory path.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("locationhistory")
            .appendPath(UriBuilder.joinTokens(",", userIds));
    return createHttpGet(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createFetchFollowersListRequest(@NonNull String sessionToken) {
    // No ids are appended here. The add and remove builders below reuse this followingMe path with
    // a joined id segment.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("users")
            .appendPath("followingMe");
    return createHttpGet(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createAddFollowersRequest(@NonNull List<String> userIds,
                                            @NonNull String sessionToken) {
    // POST on followingMe with the joined ids; the DELETE builder below differs only in method.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("users")
            .appendPath("followingMe")
            .appendPath(UriBuilder.joinTokens(",", userIds));
    return createHttpPost(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createRemoveFollowersRequest(@NonNull List<String> userIds,
                                               @NonNull String sessionToken) {
    // Same URI as the add builder. Only createHttpDelete tells the server to remove instead of
    // add.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("users")
            .appendPath("followingMe")
            .appendPath(UriBuilder.joinTokens(",", userIds));
    return createHttpDelete(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createFetchFollowingListRequest(@NonNull String sessionToken) {
    // iFollow is the listing of users being followed. The follow-by-link and unfollow builders
    // below reuse this path.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("users")
            .appendPath("iFollow");
    return createHttpGet(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createFollowUsingShareLinkRequest(@NonNull String linkId,
                                                    @NonNull String sessionToken) {
    // The link id goes in a query parameter rather than a path segment, unlike the id lists in the
    // other iFollow builders.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("users")
            .appendPath("iFollow")
            .appendQueryParameter("share", linkId);
    return createHttpPost(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createUnfollowRequest(@NonNull List<String> userIds,
                                        @NonNull String sessionToken) {
    // DELETE on iFollow with the comma-joined ids, mirroring the followingMe removal.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("users")
            .appendPath("iFollow")
            .appendPath(UriBuilder.joinTokens(",", userIds));
    return createHttpDelete(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createFetchShareLinkRequest(@NonNull String sessionToken) {
    // One sharelink path serves three operations told apart only by HTTP method: GET here, POST in
    // createRequestShareLinkRequest and DELETE in createRevokeShareLinkRequest.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("sharelink");
    return createHttpGet(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createRequestShareLinkRequest(@Nullable String sessionToken) {
    // Same URI as the fetch builder, sent as a POST.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("sharelink");
    return createHttpPost(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  @NonNull
  private Request createRevokeShareLinkRequest(@Nullable String sessionToken) {
    // Same URI again, sent as a DELETE.
    final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("buddybeacon")
            .appendPath("sharelink");
    return createHttpDelete(uriBuilder, RequestFactory.createHeaders(sessionToken));
  }

  // Utilities

  @Nullable
  private static String extractId(@Nullable String url) {
    // Starting from null means null, empty and non-matching input all fall through to the same
    // null return.
    String id = null;

    if (url != null && !url.isEmpty()) {
      // find() searches anywhere in the string and stops at the first match, so only the first
      // "/bb/" id is used; for example, "/a/bb/X1/bb/Y2" yields "X1".
      Matcher tokenMatcher = URL_PATTERN.matcher(url);
      if (tokenMatcher.find() && tokenMatcher.groupCount() >= 1) {
        id = tokenMatcher.group(1);
      }
    }

    return id;
  }

}
