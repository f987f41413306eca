/*
 * Captures Response<ContentsAnswer<User>, User> as a runtime type token so Jackson can deserialize
 * the nested generics.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.ooi.verbose.User

class LoadProfileResponseType internal constructor() : TypeReference<Response<ContentsAnswer<User>, User>>()
