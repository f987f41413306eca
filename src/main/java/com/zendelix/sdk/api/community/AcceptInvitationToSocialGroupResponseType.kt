/*
 * Captures Response<EmptyAnswer, Boolean> as a Jackson type token, which can only be created
 * inside this module.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.Response

class AcceptInvitationToSocialGroupResponseType internal constructor() :
    TypeReference<Response<EmptyAnswer, Boolean>>()
