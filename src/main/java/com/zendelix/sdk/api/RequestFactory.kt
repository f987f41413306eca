/*
 * Builds BaseRequest instances by composing other requests: fixed or lazily computed results,
 * sequential lists, first-element extraction, ID-then-data pager requests, and requests that first
 * run the community user module's autoLogin and pass the session on. The pager variants wrap a
 * data request in the private PagerRequest, which forwards sync, async, cancel and coroutine
 * access to that request and builds a Pager from its stored block sizes and providers. The factory
 * keeps no state; each call returns a new request.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import java.util.Locale

object RequestFactory {

    @JvmStatic
    fun <T> createResultRequest(result: T): BaseRequest<T> {
        return ResultRequest(result)
    }

    @JvmStatic
    fun <T> createLazyResultRequest(lazyResult: Block<T>): BaseRequest<T> {
        return ResultRequest(lazyResult)
    }

    /**
     * Runs the requests one after another and gives their results in the same order; null if one
     * of them fails.
     */
    @JvmStatic
    fun <T> createMultiRequest(requests: List<BaseRequest<T>>): BaseRequest<List<T>> {
        // Starting from a request that yields an empty list gives the first chain step a base, and
        // each loop pass wraps the previous request. For requests a and b, the result runs a and
        // appends its value to [], then runs b and appends that, giving [a, b].
        var result: BaseRequest<List<T>> = createResultRequest(emptyList())
        for (request in requests) {
            result = result.chain { results -> request.transform { results + it } }
        }
        return result
    }

    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> {
        return object : TransformRequest<List<T>, T>(request) {

            override fun to(result: List<T>): T? {
                // An empty list yields null instead of throwing on index 0.
                return if (result.isNotEmpty()) {
                    result[0]
                } else null

            }
        }
    }

    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        ids: List<String>, request: BaseRequest<List<T>>,
        pagerDataProvider: Pager.DataProvider<T>,
    ): PageableRequest<T> {
        return PagerRequest(request,
            dataProvider = pagerDataProvider,
            idProvider = Pager.createIdProvider(ids))
    }

    @JvmStatic
    internal fun <T : Identifiable> createPagerRequest(
        maxCount: Int,
        pagerIdDataProvider: IdDataProvider<T>,
    ): PageableRequest<T> {
        // A maxCount of -1 means no caller limit, so the first ID request asks for
        // Constants.ID_REQUEST_MAX_SIZE IDs, with 0 as the second argument.
        val idRequest = pagerIdDataProvider.provideRequest(
            if (maxCount != -1) maxCount else Constants.ID_REQUEST_MAX_SIZE, 0)
        val chainedRequest = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {

            // Runs after the ID request completes and loads the objects for exactly the IDs it
            // returned.
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.ids)
            }
        }

        // idRequestBlockSize is given as -1 here instead of the default
        // Constants.ID_REQUEST_BLOCK_SIZE, and the same provider serves the Pager as both the data
        // source and the ID source.
        return PagerRequest(chainedRequest,
            maxCount = maxCount,
            idRequestBlockSize = -1,
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider)
    }

    @JvmStatic
    fun <T : Identifiable> createChainedPagerRequest(
        idRequest: BaseRequest<List<String>>, pagerDataProvider: Pager.DataProvider<T>,
    ): PageableRequest<T> {
        val chainedRequest = object : ChainedRequest<List<String>, List<T>>(idRequest) {

            override fun with(result: List<String>): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result)
            }
        }

        // The same idRequest feeds both the initial chained load and the Pager's ID provider.
        return PagerRequest(chainedRequest,
            dataProvider = pagerDataProvider,
            idProvider = Pager.createIdProvider(idRequest))
    }

    @JvmStatic
    fun <T : Identifiable, V : IdListResponse> createChainedPagerRequest(
        maxCount: Int,
        pagerDataProvider: Pager.DataProvider<T>,
        pagerIdProvider: Pager.IdProvider<V>,
    ): PageableRequest<T> {
        // As in the IdDataProvider variant, -1 for maxCount falls back to
        // Constants.ID_REQUEST_MAX_SIZE for the first ID request.
        val idRequest = pagerIdProvider.provideRequest(
            if (maxCount != -1) maxCount else Constants.ID_REQUEST_MAX_SIZE, 0)
        val chainedRequest = object : ChainedRequest<V, List<T>>(idRequest) {

            override fun with(result: V): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result.ids)
            }
        }

        return PagerRequest(chainedRequest,
            maxCount = maxCount,
            dataProvider = pagerDataProvider,
            idProvider = pagerIdProvider)
    }

    @JvmStatic
    fun <T> createSessionBasedRequest(
        oa: OABase, requestCreator: (Session) -> BaseRequest<T>,
    ): BaseRequest<CommunityResult<T>> {
        return createSessionBasedRequest(oa.community().user(), requestCreator)
    }

    private fun <T> createSessionBasedRequest(
        userModule: CommunityUserModule, requestCreator: (Session) -> BaseRequest<T>,
    ): BaseRequest<CommunityResult<T>> {
        // requestCreator is called only when autoLogin succeeded and produced a non-null session.
        // Otherwise the request resolves at once to a CommunityResult carrying NOT_LOGGED_IN and
        // no value.
        return chain(userModule.autoLogin()) { loginResult ->
            val session = if (loginResult.isSuccess) loginResult.session else null
            if (session != null) {
                // The created request's result, null included, is wrapped with a null error.
                transformOptional(requestCreator(session)) { result: T? -> CommunityResult<T>(result, null) }
            } else createResultRequest(CommunityResult(null, CommunityResult.Error.NOT_LOGGED_IN))
        }
    }

    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(
        oa: OABase, requestCreator: (Session?) -> BaseRequest<T>,
    ): BaseRequest<T> {
        return createOptionalSessionBasedRequest(oa.community().user(), requestCreator)
    }

    private fun <T> createOptionalSessionBasedRequest(
        userModule: CommunityUserModule, requestCreator: (Session?) -> BaseRequest<T>,
    ): BaseRequest<T> {
        // Unlike the variant above, requestCreator is always called; a null or failed login result
        // passes a null session.
        return chainOptional(userModule.autoLogin()) { loginResult ->
            requestCreator(
                if (loginResult != null && loginResult.isSuccess) loginResult.session
                else null
            )
        }
    }

    @JvmStatic
    fun createHeaders(userToken: String?): MutableMap<String, String> {
        // The map is mutable so callers can add more headers; a null token leaves it empty.
        val headers = mutableMapOf<String, String>()
        if (userToken != null) {
            headers["Authorization"] =
                String.format(Locale.ENGLISH, "Bearer %s", userToken)
        }
        return headers
    }

    /**
     * Holds the settings for building Pagers, while the wrapped request supplies the first result.
     * Each pager() call returns a new Pager built from the same settings.
     */
    private class PagerRequest<T : Identifiable>(
        private val request: BaseRequest<List<T>>,
        private val maxCount: Int = -1,
        private val idRequestBlockSize: Int = Constants.ID_REQUEST_BLOCK_SIZE,
        private val dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataProvider: Pager.DataProvider<T>,
        private val idProvider: Pager.IdProvider<*>,
    ) : PageableRequest<T> {

        override val coroutine: CoroutineAccess<List<T>> = request.coroutine

        override fun pager(pageSize: Int): Pager<T> {
            return Pager(
                pageSize, maxCount, idRequestBlockSize, dataRequestBlockSize, dataProvider, idProvider
            )
        }

        override fun sync(): List<T>? = request.sync()

        override fun async(listener: ResultListener<List<T>>?) = request.async(listener)

        override fun cancel() = request.cancel()
    }
}
