/*
 * Holds Response<SyncAnswer<Image>, SyncAnswer<Image>> as a Jackson TypeReference so the nested
 * generic arguments survive erasure during deserialization.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Image

class CreateImageResponseType internal constructor() : TypeReference<Response<SyncAnswer<Image>, SyncAnswer<Image>>>()
