package com.zendelix.showcase.community.latesttour

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Listener of the views, that allows receiving Snippet and perform the correspond action
 */
interface LatestTourActionListener {

    /**
     * Callback when user click some action in the [LatestTourView]
     *
     * @param latestTourAction LatestTourAction the action that user click
     * @param ooiDetailed      OoiDetailed the OAX object
     */
    fun onAction(latestTourAction: LatestTourAction, ooiDetailed: OoiDetailed?)
}
