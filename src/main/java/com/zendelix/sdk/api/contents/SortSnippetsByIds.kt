/*
 * Appends the remote snippets to the cached ones and orders the whole list by each snippet's
 * position in the requested ids.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

internal class SortSnippetsByIds(
    private val cacheResult: List<OoiSnippet>?,
    private val ids: List<String>
) : (List<OoiSnippet>) -> List<OoiSnippet> {

    override fun invoke(remoteResult: List<OoiSnippet>): List<OoiSnippet> {
        val mergedResult = cacheResult?.plus(remoteResult) ?: remoteResult

        // A snippet whose id is not in the list gets index -1 and sorts first; duplicates from
        // both lists are kept.
        return mergedResult.sortedWith { o1, o2 ->
            ids.indexOf(o1.id).compareTo(ids.indexOf(o2.id))
        }
    }
}
