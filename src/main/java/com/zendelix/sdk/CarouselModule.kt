package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel

/**
 * This [BaseModule] handles Carousel operations.
 */
public interface CarouselModule : BaseModule {

    /**
     * Loads the Carousel.
     *
     * @return A [BaseRequest] supplying a [Carousel] object.
     */
    public fun loadCarousel(): BaseRequest<Carousel>

    /**
     * Loads the Carousel with the given [CachingOptions].
     *
     * @return A [BaseRequest] supplying a [Carousel] object.
     */
    public fun loadCarousel(cachingOptions: CachingOptions?): BaseRequest<Carousel>

    /**
     * Loads the Carousel with the given panels.
     *
     * @return A [BaseRequest] supplying a [Carousel] object.
     */
    public fun loadCarousel(panels: List<String>): BaseRequest<Carousel>

    /**
     * Loads the Carousel with the given panels and the given [CachingOptions].
     *
     * @return A [BaseRequest] supplying a [Carousel] object.
     */
    public fun loadCarousel(panels: List<String>, cachingOptions: CachingOptions?): BaseRequest<Carousel>
}
