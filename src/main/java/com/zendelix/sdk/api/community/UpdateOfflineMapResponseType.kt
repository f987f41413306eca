package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.Response

/**
 * Update offline map response.
 */
public class UpdateOfflineMapResponseType : TypeReference<Response<EmptyAnswer, Boolean>>()
