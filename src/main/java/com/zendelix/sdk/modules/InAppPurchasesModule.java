/*
 * Declares four purchase-validation requests with identical parameter lists, each yielding a
 * Boolean inside a CommunityResult. None of them has a CachingOptions overload, unlike most
 * request methods in the other modules.
 */
package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.community.CommunityResult;

public interface InAppPurchasesModule extends BaseModule {

    /**
     * Four of the five parameters are Strings, so swapping packageName, productId, purchaseToken
     * or userId at a call site is not caught at compile time.
     */
    BaseRequest<CommunityResult<Boolean>> validatePurchase(String packageName,
                                                           String productId,
                                                           String purchaseToken,
                                                           String userId,
                                                           boolean shouldIncludeUserId);

    /**
     * The three test methods repeat this exact signature, so switching a call between them changes
     * only the method name.
     */
    BaseRequest<CommunityResult<Boolean>> testValidatePurchaseTrue(String packageName,
                                                                   String productId,
                                                                   String purchaseToken,
                                                                   String userId,
                                                                   boolean shouldIncludeUserId);

    BaseRequest<CommunityResult<Boolean>> testValidatePurchaseFalse(String packageName,
                                                                    String productId,
                                                                    String purchaseToken,
                                                                    String userId,
                                                                    boolean shouldIncludeUserId);

    /**
     * All four methods wrap a Boolean in the same result type, so a caller reads the outcome the
     * same way for each.
     */
    BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNull(String packageName,
                                                                   String productId,
                                                                   String purchaseToken,
                                                                   String userId,
                                                                   boolean shouldIncludeUserId);

}
