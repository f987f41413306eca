/*
 * Keeps the full generic response type for Jackson despite erasure; CategoryApi.loadTrees passes
 * an instance to createBaseRequest.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.category.CategoryTree

internal class CategoryTypeReference :
    TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>()
