/*
 * Captures Response<IdListAnswer, IdListAnswer> for Jackson, and only this module can create
 * instances.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.Response

class LoadIdsResponseType internal constructor() : TypeReference<Response<IdListAnswer, IdListAnswer>>()
