/*
 * Keeps the full generic type Response<SyncAnswer<Gastronomy>, SyncAnswer<Gastronomy>> at runtime
 * so Jackson can deserialize it despite erasure.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy

class CreateGastronomyResponseType internal constructor() :
    TypeReference<Response<SyncAnswer<Gastronomy>, SyncAnswer<Gastronomy>>>()
