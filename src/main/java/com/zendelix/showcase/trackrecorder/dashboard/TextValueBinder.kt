/*
 * Declares a single bind step that writes data into a view. Implementations receive the formatter
 * factory, the data bundle, OAX and GlideRequests.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

interface TextValueBinder {

    fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        dataCollectorBundle: DataCollectorBundle
    )
}
