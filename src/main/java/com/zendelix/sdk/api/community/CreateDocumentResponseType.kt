/*
 * Jackson type token for Response<SyncAnswer<Document>, SyncAnswer<Document>>, keeping both
 * generic arguments so deserialization is not hit by erasure.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Document

class CreateDocumentResponseType internal constructor() : TypeReference<Response<SyncAnswer<Document>, SyncAnswer<Document>>>()
