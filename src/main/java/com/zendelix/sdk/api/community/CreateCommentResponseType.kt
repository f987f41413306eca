/*
 * Holds Response<SyncAnswer<Comment>, SyncAnswer<Comment>> as a Jackson TypeReference, so the
 * nested generic arguments survive erasure during deserialization.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Comment

class CreateCommentResponseType internal constructor() :
    TypeReference<Response<SyncAnswer<Comment>, SyncAnswer<Comment>>>()
