/*
 * Contract for a view that shows one OOI, which may be null, and reports user choices through the
 * LatestTourActionListener passed to setListener.
 */
package com.zendelix.showcase.community.latesttour

import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface LatestTourView {

    /**
     * Set [LatestTourActionListener] listener
     */
    fun setListener(listener: LatestTourActionListener)

    /**
     * Bind OAX object to the view
     */
    fun bindOoi(
            oax: OAX,
            glideRequests: GlideRequests,
            formatterFactory: FormatterFactory,
            detailed: OoiDetailed?
    )
}
