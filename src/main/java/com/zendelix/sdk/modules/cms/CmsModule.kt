package com.zendelix.sdk.modules.cms

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule

/**
 * Gives access to the CMS's modules.
 */
public interface CmsModule : BaseModule {

    /**
     * Returns the community addon of the CMS.
     */
    public fun communityAddon(): CmsCommunityAddonModule
}
