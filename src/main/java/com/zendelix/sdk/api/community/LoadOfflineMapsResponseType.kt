/*
 * Captures Response<ContentsAnswer<OfflineMap>, OfflineMap> for Jackson;
 * LoadOfflineMapsRequestBlock passes it to createBaseRequest to decode the responses to its block
 * requests.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.offlinemap.OfflineMap

class LoadOfflineMapsResponseType internal constructor() : TypeReference<Response<ContentsAnswer<OfflineMap>, OfflineMap>>()
