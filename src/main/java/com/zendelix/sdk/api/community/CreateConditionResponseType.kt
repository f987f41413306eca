/*
 * Keeps Response<SyncAnswer<Condition>, SyncAnswer<Condition>> available at runtime for Jackson;
 * the internal constructor limits creation to this module.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Condition

class CreateConditionResponseType internal constructor() :
    TypeReference<Response<SyncAnswer<Condition>, SyncAnswer<Condition>>>()
