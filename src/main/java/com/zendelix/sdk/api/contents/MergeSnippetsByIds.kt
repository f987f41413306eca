/*
 * Builds a snippet list in the order of the given ids, preferring the data-source copy over the
 * remote copy and skipping ids found in neither.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

private class MergeSnippetsByIds(
    private val ids: List<String>,
    private val dataSourceResult: List<OoiSnippet>
) : (List<OoiSnippet>) -> List<OoiSnippet> {

    override fun invoke(remoteResult: List<OoiSnippet>): List<OoiSnippet> {
        return ids.mapNotNull { id ->
            dataSourceResult.find { it.id == id } ?: remoteResult.find { it.id == id }
        }
    }
}
