/*
 * Exposes the CMS module, which hands out the community add-on module and sets no caching defaults
 * of its own.
 */
package com.zendelix.sdk.api.cms

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.community.CmsCommunityAddonApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.cms.CmsModule
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule

public class CmsApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CmsModule {
    override fun communityAddon(): CmsCommunityAddonModule {
        // A mock registered in the configuration takes precedence; otherwise a new
        // CmsCommunityAddonApi sharing this oa and configuration is built on each call.
        return configuration.getModuleMock(CmsCommunityAddonModule::class.java) ?: CmsCommunityAddonApi(oa, configuration)
    }

    /**
     * Unlike the carousel and category APIs, sets no max-stale or policy, so the builder's
     * defaults apply.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder().build()
    }
}
