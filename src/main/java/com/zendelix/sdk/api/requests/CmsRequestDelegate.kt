/*
 * Rewrites project API URLs to their cms form before passing requests to another delegate, and
 * scopes them to the organisation of the active session. request pulls the API name out of the
 * path with URL_PATTERN. Requests whose API name starts with no entry of WHITELISTED_API_NAMES
 * pass through unchanged. For the rest, request may add an orgId query parameter and an
 * org-specific cache tag, and then rewrites the path. setOA must run before request can find an
 * org id, and it hands the same instance down to the wrapped delegate.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import kotlin.jvm.JvmStatic
import okhttp3.Request
import java.io.InputStream
import java.util.regex.Pattern

class CmsRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate
) : OARequestDelegate {

    override fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions
    ): InputStream? {
        val url = request.url
        val apiName = extractApiName(url.encodedPath)

        // If no API has been detected or the API is not included in the white-listed APIs,
        // there is no need for rewriting the url

        if (apiName == null || !needsRewriteForApiName(apiName)) {
            return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }

        // The field is copied into a local value so that the null checks below work on one stable
        // value.
        val oa = this.oa

        // Org id derived from the active session
        val orgId = oa
            ?.community()
            ?.user()
            ?.getActiveSession()
            ?.logonOrgId

        val urlBuilder = url.newBuilder()

        var cachingOptionsBuilder = cachingOptions

        // With no active session or logon org, the path is still rewritten, but the URL and cache
        // options are left as they were.
        if (orgId != null) {
            // Add the org id, if it hasn't been set as a query parameter before
            if (url.queryParameter("orgId") == null) {
                urlBuilder.setQueryParameter("orgId", orgId)
            }

            // Extend tag for cache key
            if (cachingOptions.tag != null) {
                // The org id is added to the cache tag, so a tag of x with org 7 becomes x:7 and
                // cached responses from different orgs don't mix.
                cachingOptionsBuilder = cachingOptionsBuilder.newBuilder()
                    .tag(cachingOptions.tag + ":" + orgId)
                    .build()
            }
        }

        // The path is read from the original URL, so orgId changes the query and not the path
        // rewrite.
        val transformedUrl = urlBuilder
            .encodedPath(rewritePath(url.encodedPath, apiName))
            .build()
        return wrappedRequestDelegate.request(
            requestHandler,
            request.newBuilder()
                .url(transformedUrl)
                .build(),
            cachingOptionsBuilder
        )
    }

    private fun needsRewriteForApiName(apiName: String): Boolean {
        // This is a prefix match, so contents/42 counts as contents.
        return WHITELISTED_API_NAMES.any {
            apiName.startsWith(it)
        }
    }

    private fun rewritePath(path: String, apiName: String): String {
        val transformedApiName = if (apiName.startsWith("community/login")) {
            apiName.replace("community/login", "login")
        } else if (apiName.startsWith("community/logout")) {
            apiName.replace("community/logout", "logout")
        } else {
            apiName
        }

        // For the path /project/abc/community/login, the result is /cms/abc/login. The API name is
        // swapped after the project segment has been replaced.
        return path
            .replace("/project/", "/cms/")
            .replace(apiName, transformedApiName)
    }

    /**
     * This holds null until setOA is called, and then request skips the org id.
     */
    private var oa: OAX? = null

    override fun setOA(oa: OAX) {
        this.oa = oa
        (wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }

    companion object {

        /**
         * The lazy first group takes only the segment after /project/. For
         * /project/abc/contents/42, group 1 is contents/42.
         */
        private val URL_PATTERN = Pattern.compile("/project/\\S+?/(\\S+)")

        private val WHITELISTED_API_NAMES = setOf(
            "category/tree",
            "category/tree/routing",
            "filter",
            "contents",
            "contentTypes",
            "search",
            "facility",
            "task",
            "sync/ooi/content",
            "community/login",
            "community/logout",
            "setLogonOrg",
        )

        @JvmStatic
        fun extractApiName(path: String?): String? {
            if (path == null) return null

            val matcher = URL_PATTERN.matcher(path)
            // Paths with no /project/ segment, or with nothing after the following slash, give
            // null and are not rewritten.
            return if (matcher.find() && matcher.groupCount() >= 1) {
                matcher.group(1)
            } else {
                null
            }
        }
    }
}
