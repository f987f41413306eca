package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import org.junit.Assert.assertEquals
import org.junit.Test

/** A chain whose second step decides that no request follows still reports to its listener. */
class ChainedRequestsTest {

    @Test
    fun noSecondRequestReportsNullToTheListener() {
        val results = mutableListOf<Any?>()
        object : ChainedOptionalRequest<String, String>(ResultRequest("first")) {
            override fun with(result: String?): BaseRequest<String>? = null
        }.async { results.add(it) }
        object : ChainedRequest<String, String>(ResultRequest("first")) {
            override fun with(result: String): BaseRequest<String>? = null
        }.async { results.add(it) }

        assertEquals(listOf(null, null), results)
    }
}
