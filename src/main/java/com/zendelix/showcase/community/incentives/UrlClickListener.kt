/*
 * Callback that receives the URL behind a tapped banner.
 */
package com.zendelix.showcase.community.incentives

interface UrlClickListener {

    fun onUrlClick(url: String)

}
