/*
 * Keeps Response<SyncAnswer<Tour>, SyncAnswer<Tour>> at runtime so Jackson can deserialize it;
 * only this module can create instances.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Tour

class CreateTourResponseType internal constructor() : TypeReference<Response<SyncAnswer<Tour>, SyncAnswer<Tour>>>()
