package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

/**
 * Update social group response.
 */
public class UpdateSocialGroupResponseType : TypeReference<Response<SyncAnswer<SocialGroup>, SyncAnswer<SocialGroup>>>()
