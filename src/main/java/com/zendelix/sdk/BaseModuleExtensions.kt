@file:JvmName("BaseModuleKt")

package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import okhttp3.Request

/**
 * Mutates this [BaseModule] in place so that its requests carry the specified [headers] and/or [params].
 *
 * The given list of [headers] and [params] will be mixed with the already existing ones.
 * If [newCachingOptions] is set, it replaces the caching options of each request.
 * If [clearDataSources] is set, all data sources of the configuration are removed.
 */
@JvmOverloads
internal fun <T : BaseModule> T.mutate(
    headers: Map<String, String>? = null,
    params: Map<String, String>? = null,
    newCachingOptions: CachingOptions? = null,
    clearDataSources: Boolean = false
): T {
    // The builder copies the current configuration, so anything set here overrides only these
    // fields; the old request delegate is wrapped rather than replaced, so earlier mutations still
    // apply.
    configuration = configuration.newBuilder()
        .requestDelegate(object : WrapRequestDelegate(
            configuration.requestDelegate,
            configuration.logger
        ) {
            override fun modifyRequest(
                request: Request,
                cachingOptions: CachingOptions
            ): Pair<Request, CachingOptions> {
                val requestBuilder = request.newBuilder()
                headers?.forEach { (name, value) ->
                    var outgoingValue = value
                    // A blank existing header counts as absent, so "" plus "b" yields "b" instead
                    // of ",b".
                    request.header(name)?.takeUnless { it.isBlank() }?.let {
                        // merge the new value with the existing one
                        outgoingValue = "$it,$value"
                    }
                    // header() replaces every prior value of this name, so the merged string is
                    // the only one sent; for example "a" then "b" becomes "a,b".
                    requestBuilder.header(name, outgoingValue)
                }
                val urlBuilder = request.url.newBuilder()
                // addQueryParameter appends, so a name already in the URL ends up repeated rather
                // than overwritten.
                params?.forEach { (name, value) ->
                    urlBuilder.addQueryParameter(name, value)
                }
                return Pair(
                    requestBuilder.url(urlBuilder.build()).build(),
                    newCachingOptions ?: cachingOptions
                )
            }
        }).apply {
            // Passing null to each setter removes that data source from the new configuration.
            if (clearDataSources) {
                contentsDataSource(null)
                    .communityDataSource(null)
                    .contentReachDataSource(null)
                    .nearbyDataSource(null)
                    .weatherDataSource(null)
            }
        }.build()

    return this
}
