/*
 * Runs every request through an ordered list of RequestTransformer steps and then hands it to the
 * wrapped delegate, with the caching options unchanged. Transformers such as the rloc and token
 * ones need the OAX instance, so setOA must run first. Until then, requests go straight to the
 * wrapped delegate without changes and an error is logged.
 */
package com.zendelix.sdk.api.requests

import android.util.Log
import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request
import java.io.InputStream

class WrapAndTransformRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate,
    requestTransformers: List<RequestTransformer>,
) : OARequestDelegate {

    private val requestTransformers: List<RequestTransformer> = CollectionUtils.safeCopy(requestTransformers)

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream? {
        val oa = this.oa
        // Without an OAX instance, no transformer can run, so the request is forwarded as it is
        // and not dropped.
        if (oa == null) {
            Log.e("RequestDelegate", "OA instance not set")
            return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }

        var transformedRequest = request

        // The list order matters, because each transformer receives the output of the one before
        // it. An empty list forwards the original request.
        for (transformer in requestTransformers) {
            transformedRequest = transformer.transform(oa, transformedRequest)
        }

        return wrappedRequestDelegate.request(requestHandler, transformedRequest, cachingOptions)
    }

    interface RequestTransformer {

        fun transform(oa: OAX, request: Request): Request
    }

    private var oa: OAX? = null

    /**
     * The instance is passed down to a wrapped OARequestDelegate, so that chained delegates, such
     * as a CmsRequestDelegate, get it too.
     */
    override fun setOA(oa: OAX) {
        this.oa = oa
        (wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }
}
