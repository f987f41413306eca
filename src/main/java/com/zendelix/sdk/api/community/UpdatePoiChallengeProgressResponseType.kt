package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

/**
 * Update poi challenge progress response.
 */
public class UpdatePoiChallengeProgressResponseType : TypeReference<Response<ContentsAnswer<ChallengeParticipant>, ChallengeParticipant>>()
