/*
 * Adds to CommunityModule an accessor for the incentives module and a request producing a merge
 * URL string.
 */
package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.modules.community.CommunityModule;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;

import java.util.Set;

/**
 * Community module with additional functionality.
 */
public interface CommunityModuleX extends CommunityModule {

    /**
     * Returns the CommunityIncentivesModule declared alongside, giving access to its banner
     * request from this module.
     */
    CommunityIncentivesModule incentives();

    /**
     * Result is a plain BaseRequest of String, not wrapped in CommunityResult; identityProvider is
     * a Set, so a provider given twice counts once.
     */
    BaseRequest<String> getViewrangerMergeUrl(boolean isNewRegistration,
                                              String userId,
                                              boolean shouldPublished,
                                              Set<SingleSignOnProvider> identityProvider);

}
