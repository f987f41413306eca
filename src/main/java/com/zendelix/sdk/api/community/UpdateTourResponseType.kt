package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * Update tour response.
 */
public class UpdateTourResponseType : TypeReference<Response<SyncAnswer<Tour>, SyncAnswer<Tour>>>()
