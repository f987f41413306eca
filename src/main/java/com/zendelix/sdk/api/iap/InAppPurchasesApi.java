/*
 * Builds requests that validate an in-app purchase with the server and reduce the answer to a
 * Boolean result. validatePurchase uses a session-based request: the session token goes into
 * createValidatePurchaseRequest, which builds an HTTP POST. The JSON reply is parsed into a
 * ValidatePurchaseAnswer and then mapped to true or false. Three test variants make no HTTP
 * request and yield a fixed true, false or null after a 5000 ms sleep, and another returns a
 * NOT_LOGGED_IN error at once. Caching is disabled by default.
 */
package com.zendelix.sdk.api.iap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.InAppPurchasesModule;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.Subscription;
import com.zendelix.sdk.utils.UriBuilder;

import okhttp3.Request;

/**
 * This class represents available functions and shall be used for accessing all APIs regarding InAppPurchases
 */
public class InAppPurchasesApi extends BaseApiX implements InAppPurchasesModule {

    public InAppPurchasesApi(OAX oaFacade, Configuration configuration) {
        super(oaFacade, configuration);
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> validatePurchase(String productId,
                                                                  String transactionId,
                                                                  String purchaseToken,
                                                                  String platform,
                                                                  boolean isSubscription) {

        // The POST is built inside the session callback because its headers need
        // session.getToken().
        return RequestFactory.createSessionBasedRequest(getOAX(), session -> {
            // The reply is deserialised through a TypeReference of
            // Response<ValidatePurchaseAnswer, ValidatePurchaseAnswer>, and the DONT_CACHE
            // defaults are applied.
            BaseRequest<ValidatePurchaseAnswer> request = RequestFactory.createSingleResultRequest(
                    createBaseRequest(createValidatePurchaseRequest(productId, transactionId, purchaseToken, platform, isSubscription, session.getToken()),
                            new TypeReference<Response<ValidatePurchaseAnswer, ValidatePurchaseAnswer>>() {},
                            getDefaultCachingOptions()));
            return new TransformRequest<ValidatePurchaseAnswer, Boolean>(request) {
                @Override
                public Boolean to(ValidatePurchaseAnswer from) {
                    // True needs exactly one contents entry and an empty errors list. For example,
                    // one entry with one error gives false, and zero or two entries with no errors
                    // also give false.
                    return (from.getContents().size() == 1 && from.getErrors().isEmpty());
                }
            };
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseTrue(String productId, String transactionId, String purchaseToken, String platform, boolean isSubscription) {
        return RequestFactory.createSessionBasedRequest(getOAX(), session -> {
            return getOAX()
                    .util()
                    .block(() -> {
                        // The supplier given to block sleeps 5000 ms before yielding its fixed
                        // value. An interrupt only prints a stack trace, and true is still
                        // returned.
                        try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
                        return true;
                    });
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseFalse(String productId, String transactionId, String purchaseToken, String platform, boolean isSubscription) {
        return RequestFactory.createSessionBasedRequest(getOAX(), session -> {
            return getOAX()
                    .util()
                    .block(() -> {
                        // Same delay as above, but the fixed value is false.
                        try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
                        return false;
                    });
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNull(String productId, String transactionId, String purchaseToken, String platform, boolean isSubscription) {
        return RequestFactory.createSessionBasedRequest(getOAX(), session -> {
            return getOAX()
                    .util()
                    .block(() -> {
                        try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
                        // The supplier returns null rather than a Boolean value.
                        return null;
                    });
        });
    }

    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNotLoggedIn() {
        // Returns a ready ResultRequest with no session lookup and no delay; its CommunityResult
        // holds a null value and the NOT_LOGGED_IN error.
        return new ResultRequest<>(new CommunityResult<>(null, CommunityResult.Error.NOT_LOGGED_IN));
    }


    /**
     * Get the default {@link CachingOptions} for {@link InAppPurchasesApi}
     *
     * @return the default {@link CachingOptions} with the {@link CachingOptions.Policy} {@link CachingOptions.Policy#DONT_CACHE}
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions
                .builder()
                .policy(CachingOptions.Policy.DONT_CACHE)
                .build();
    }

    /*
     * Request creators
     */

    private Request createValidatePurchaseRequest(String productId,
                                                  String transactionId,
                                                  String purchaseToken,
                                                  String platform,
                                                  boolean isSubscription,
                                                  String token) {

        // The path becomes purchase/<platform>/<subscribe or buy>, with tid as a query parameter.
        // For example, platform "android", a subscription and transaction "T1" give
        // purchase/android/subscribe?tid=T1 under the base URI.
        UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath("purchase")
                .appendPath(platform)
                .appendQueryParameter("tid", transactionId);

        // isSubscription only picks the last path segment; the JSON body is the same either way.
        if (isSubscription) {
            uriBuilder.appendPath("subscribe");
        }
        else {
            uriBuilder.appendPath("buy");
        }

        // The platform argument only appears in the path. The body's platform field is always the
        // GOOGLE_PLAY_BILLING raw value, and isSandbox is always false.
        ObjectNode jsonBody = ObjectMappers
                .getSharedMapper()
                .createObjectNode()
                .put("platform", Subscription.Platform.GOOGLE_PLAY_BILLING.mRawValue)
                .put("productId", productId)
                .put("transactionId", transactionId)
                .put("purchaseToken", purchaseToken)
                .put("isSandbox", false);

        // Sends the JSON body as a POST with headers built from the session token.
        return createHttpPost(uriBuilder, RequestFactory.createHeaders(token), jsonBody);
    }

}
