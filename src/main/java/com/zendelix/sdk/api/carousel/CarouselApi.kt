package com.zendelix.sdk.api.carousel

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CarouselModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Public API for the carousel.
 */
class CarouselApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CarouselModule {

    /**
     * Loads a carousel from the servers.
     *
     * @param panels The identifiers of the panels
     * @return The _Carousel_
     */
    override fun loadCarousel(panels: List<String>): BaseRequest<Carousel> {
        // Null caching options are passed on unchanged to createBaseRequest.
        return loadCarousel(panels, null)
    }

    /**
     * @see loadCarousel
     */
    override fun loadCarousel(): BaseRequest<Carousel> {
        // A bare null only fits the CachingOptions? overload, because the List<String> parameter
        // is non-null, so this loads without a panels filter.
        return loadCarousel(null)
    }

    /**
     * Loads a carousel from the servers with the supplied [cachingOptions].
     *
     * @param panels The identifiers of the panels
     * @return The _Carousel_
     */
    override fun loadCarousel(panels: List<String>, cachingOptions: CachingOptions?): BaseRequest<Carousel> {
        return createCarouselRequest(panels, cachingOptions)
    }

    /**
     * @see loadCarousel
     */
    override fun loadCarousel(cachingOptions: CachingOptions?): BaseRequest<Carousel> {
        return createCarouselRequest(null, cachingOptions)
    }

    // region Private methods

    private fun createCarouselRequest(panels: List<String>? = null, cachingOptions: CachingOptions?): BaseRequest<Carousel> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createRequest(panels), CarouselTypeReference(), cachingOptions)
        )
    }

    private fun createRequest(panels: List<String>? = null): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("carousel")
            .appendPath("paywall")

        // Null leaves out the panels parameter entirely. Any non-null list is joined with commas
        // and appended.
        if (panels != null) {
            uriBuilder.appendQueryParameter("panels", UriBuilder.joinTokens(",", panels))
        }

        return createHttpGet(uriBuilder)
    }

    // endregion

    override val defaultCachingOptions: CachingOptions get() {
        // Stale data may be served for up to one day (86400 seconds, well within Int range), with
        // updates done in the background.
        return CachingOptions.builder()
            .maxStale(TimeUnit.DAYS.toSeconds(1).toInt())
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }
}
