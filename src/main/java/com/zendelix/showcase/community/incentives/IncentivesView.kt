/*
 * Contract for a view that shows or hides an incentive banner from its data and forwards URL
 * clicks to a listener.
 */
package com.zendelix.showcase.community.incentives

import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner

interface IncentivesView {

    fun bind(oax: OAX, glide: GlideRequests, formatter: FormatterFactory, banner: ViewRangerBanner?)

    fun setListener(listener: UrlClickListener)
}
