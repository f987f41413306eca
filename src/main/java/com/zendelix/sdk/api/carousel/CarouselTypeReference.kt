/*
 * Captures the generic type Response<Carousel, Carousel> for Jackson; CarouselApi passes an
 * instance to createBaseRequest.
 */
package com.zendelix.sdk.api.carousel

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.Carousel

internal class CarouselTypeReference :
    TypeReference<Response<Carousel, Carousel>>()
