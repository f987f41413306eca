package com.zendelix.showcase.content.snippet

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Interface definition for a callback to be invoked when a snippet has been clicked.
 */
interface OnSnippetClickListener {

    /**
     * Called when a snippet is clicked
     *
     * @param snippet The clicked snippet
     * @param action The clicked element within the snippets view
     */
    fun onSnippetClick(snippet: OoiSnippet, action: SnippetListFragment.SnippetAction)
}
