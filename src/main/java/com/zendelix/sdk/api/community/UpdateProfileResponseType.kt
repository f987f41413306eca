package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Update user profile response.
 */
public class UpdateProfileResponseType : TypeReference<Response<SyncAnswer<User>, SyncAnswer<User>>>()
