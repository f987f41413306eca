/*
 * Keeps Response<SyncAnswer<Image>, SyncAnswer<Image>> at runtime so Jackson can deserialize it;
 * only this module can create instances.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Image

class DeleteImageResponseType internal constructor() : TypeReference<Response<SyncAnswer<Image>, SyncAnswer<Image>>>()
