/*
 * Shows a caption-and-value row whose value text comes from a function supplied by the caller.
 * Each bind passes the row's value TextView, the data bundle and the formatter factory to that
 * function.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.widget.TextView

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

class CallbackTextValueView(
    context: Context,
    subtextResId: Int,
    drawableResId: Int,
    callback: (TextView, DataCollectorBundle, FormatterFactory) -> Unit
) : TextValueView(context, subtextResId, drawableResId), TextValueBinder {

    private var callback: ((TextView, DataCollectorBundle, FormatterFactory) -> Unit)? = callback

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        dataCollectorBundle: DataCollectorBundle
    ) {
        // The OAX and GlideRequests arguments are not used here. Does nothing while the callback
        // is null.
        callback?.invoke(textView, dataCollectorBundle, formatter)
    }
}
