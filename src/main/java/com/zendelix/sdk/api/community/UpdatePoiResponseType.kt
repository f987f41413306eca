package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Poi

/**
 * Update poi response.
 */
public class UpdatePoiResponseType : TypeReference<Response<SyncAnswer<Poi>, SyncAnswer<Poi>>>()
