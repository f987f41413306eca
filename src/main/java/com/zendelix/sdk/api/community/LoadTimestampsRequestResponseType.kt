/*
 * Captures Response<ContentsAnswer<IdObject>, IdObject> for Jackson; LoadTimestampsRequestBlock
 * decodes its block responses with it before mapping them to IdListAnswer.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.IdObject

class LoadTimestampsRequestResponseType internal constructor() :
    TypeReference<Response<ContentsAnswer<IdObject>, IdObject>>()
