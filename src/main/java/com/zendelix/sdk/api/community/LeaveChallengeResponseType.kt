/*
 * Keeps the generic type Response<EmptyAnswer, Boolean> at runtime so Jackson can deserialize it.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.Response

class LeaveChallengeResponseType internal constructor() : TypeReference<Response<EmptyAnswer, Boolean>>()
