/*
 * Keeps the full generic type Response<SyncAnswer<Basket>, SyncAnswer<Basket>> at runtime so
 * Jackson can deserialize it despite type erasure.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Basket

class CreateBasketResponseType internal constructor() :
    TypeReference<Response<SyncAnswer<Basket>, SyncAnswer<Basket>>>()
